/*
 * One shared instance. init must run before any read; until then every field holds its empty start
 * value, except the three version values, which are all SDK_VERSION.
 */
package com.fenmetix.libsupersdk.manager

import android.app.Activity
import android.os.Build
import android.provider.Settings
import com.fenmetix.libsupersdk.util.AndroidUtil
import java.util.TimeZone

/**
 * The device and app values that signed requests carry, filled by the start from the activity and
 * the manifest's meta-data. A value that Android does not give an app stays "".
 */
class DataManager private constructor() {
    var activity: Activity? = null
    var deviceId = ""
    /**
     * Both getters read deviceId each time, so they pick up the value that init sets.
     */
    val ryDeviceId get() = deviceId
    val ryAndroidId get() = deviceId
    val ryImei = ""
    val ryOaid = ""
    val ryMac = ""
    var ryTz = ""
    var deviceVersion = ""
    var osVersion = ""
    val frameworkVersion = SDK_VERSION
    val sdkVersion = SDK_VERSION
    val sdkInnerVersion = SDK_VERSION
    var appVersionCode = ""
    var appVersionName = ""
    var appId = ""
    var appChannelId = ""
    var appSecret = ""

    fun init(activity: Activity) {
        this.activity = activity
        // ANDROID_ID, or "" when the system returns null.
        deviceId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // A zone id such as "Asia/Shanghai", not an offset.
        ryTz = TimeZone.getDefault().id
        deviceVersion = Build.MODEL
        osVersion = Build.VERSION.RELEASE
        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // A version code of 12 is stored as "12".
        appVersionCode = packageInfo.longVersionCode.toString()
        appVersionName = packageInfo.versionName ?: ""
        // Each key missing from the manifest leaves its field as "".
        appId = AndroidUtil.getAppMetaData(activity, "SSDK_APP_ID")
        appChannelId = AndroidUtil.getAppMetaData(activity, "SSDK_CHANNEL_ID")
        appSecret = AndroidUtil.getAppMetaData(activity, "SSDK_APP_SECRET")
    }

    companion object {
        const val SDK_VERSION = "1.0"
        private val instance = DataManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
