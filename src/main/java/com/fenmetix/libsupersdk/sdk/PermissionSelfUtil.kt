/*
 * Asks for the phone-state permission behind an explanation dialog. Its title is a string resource
 * formatted with the app name, and its body text is a second resource. Once the request finishes,
 * the permission is passed to PermissionHandle.ignorePermissionRequest and the caller's listener
 * runs. The storage variant follows the same steps with the write-storage permission.
 */
package com.fenmetix.libsupersdk.sdk

import android.Manifest
import android.app.Activity
import com.fenmetix.library.permission.PermissionHandle
import com.fenmetix.library.permission.utils.PermissionUtils
import com.fenmetix.libsupersdk.util.AndroidUtil
import com.fenmetix.libsupersdk.util.LogUtil

/**
 * Des：权限管理类
 */
object PermissionSelfUtil {

    /**
     * Single-permission arrays, spread into the vararg permission call.
     */
    private val READ_PHONE_STATE = arrayOf(Manifest.permission.READ_PHONE_STATE)
    private val WRITE_EXTERNAL_STORAGE = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun requestPermission(mActivity: Activity, listener: () -> Unit) {
        val appName = PermissionUtils.getAppName(mActivity)
        // The title resource needs a format placeholder for the app name.
        val title = String.format(AndroidUtil.getStringResource(mActivity, "opensdk_phone_permission_title"), appName)
        LogUtil.d("AndOpenSDK请求读取设备信息权限结果 $title")
        val msg = AndroidUtil.getStringResource(mActivity, "opensdk_phone_permission_content")
        LogUtil.d("AndOpenSDK请求读取设备信息权限结果 $msg")
        PermissionHandle.prepare().permission(*READ_PHONE_STATE).explain(title, msg).request(mActivity) { granted, _, _ ->
            LogUtil.d("AndOpenSDK请求读取设备信息权限结果 $granted")

            // Runs whether or not the permission was granted. The listener is then called in
            // either case, so callers must not assume they hold the permission.
            PermissionHandle.ignorePermissionRequest(mActivity, *READ_PHONE_STATE)
            listener.invoke()
        }
    }


    private fun requestStoragePermission(mActivity: Activity, appName: String, listener: () -> Unit) {
        //存储权限
        val title = String.format(AndroidUtil.getStringResource(mActivity, "opensdk_storage_permission_title"), appName)
        val msg = AndroidUtil.getStringResource(mActivity, "opensdk_storage_permission_content")
        PermissionHandle.prepare().permission(*WRITE_EXTERNAL_STORAGE).explain(title, msg).request(mActivity) { granted, _, _ ->
            LogUtil.d("AndOpenSDK请求存储权限结果 $granted")

            PermissionHandle.ignorePermissionRequest(mActivity, *WRITE_EXTERNAL_STORAGE)
            listener.invoke()
        }
    }

}
