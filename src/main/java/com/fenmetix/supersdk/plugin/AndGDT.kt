/*
 * Turns SDK bus events into GDTAction reports. CreateEvent must arrive first, because every other
 * handler uses the lateinit activity it sets. InitEvent reads the action set id, secret key and
 * channel from manifest meta-data and initializes GDTAction. InitSuccessEvent asks for the
 * permissions in PERMISSIONS, and each ResumeEvent logs START_APP. Submitted data whose ext is
 * CreateRole becomes REGISTER, and data whose ext is Pay becomes PURCHASE.
 */
package com.fenmetix.supersdk.plugin

import android.Manifest
import android.app.Activity
import android.os.Looper

import com.fenmetix.library.permission.PermissionHandle
import com.fenmetix.library.permission.utils.PermissionUtils
import com.fenmetix.libsupersdk.bus.BusProvider
import com.fenmetix.libsupersdk.bus.Subscribe
import com.fenmetix.libsupersdk.event.CreateEvent
import com.fenmetix.libsupersdk.event.InitEvent
import com.fenmetix.libsupersdk.event.InitSuccessEvent
import com.fenmetix.libsupersdk.event.ResumeEvent
import com.fenmetix.libsupersdk.event.SubmitDataEvent
import com.fenmetix.libsupersdk.util.AndroidUtil
import com.fenmetix.libsupersdk.util.LogUtil
import com.qq.gdt.action.ChannelType
import com.qq.gdt.action.GDTAction

import org.json.JSONObject
import kotlin.math.roundToInt

class AndGDT {
    private lateinit var mActivity: Activity

    init {
        // Registration happens only on the main thread; an instance built on any other thread
        // receives no events.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            BusProvider.getInstance().register(this)
        }
    }

    @Subscribe
    fun onCreate(event: CreateEvent) {
        // The cast throws if the event's context is not an Activity.
        mActivity = event.context as Activity
    }

    @Subscribe
    fun init(event:InitEvent){
        val actionSetId = AndroidUtil.getAppMetaData(mActivity, "gdt_user_action_set_id")
        val secretKey = AndroidUtil.getAppMetaData(mActivity, "gdt_app_secret_key")
        val channel = AndroidUtil.getAppMetaData(mActivity, "gdt_app_channel")
        GDTAction.init(mActivity, actionSetId, secretKey, ChannelType.CHANNEL_TENCENT, channel)
    }

    @Subscribe
    fun initSuccess(event: InitSuccessEvent) {
        requestPermission()
    }

    @Subscribe
    fun onResume(event:ResumeEvent){
        GDTAction.logAction("START_APP")
    }

    @Subscribe
    fun onSubmit(event:SubmitDataEvent){
        val ext = event.getData("ext")

        if (ext == "CreateRole") {
            GDTAction.logAction("REGISTER")
        } else if (ext == "Pay") {
            reportPurchase(event.data)
        }
    }

    private fun requestPermission() {
        val appName = PermissionUtils.getAppName(mActivity)
        val permissionTitle = AndroidUtil.getStringResource(mActivity, "gdt_permission_title")
        // The title resource is a format string whose placeholder receives the app name.
        val title = String.format(permissionTitle, appName)

        val content = AndroidUtil.getStringResource(mActivity, "gdt_permission_content")
        val permissionHandle = PermissionHandle.prepare().permission(*PERMISSIONS).explain(title, content)
        // The grant result is only logged; nothing else here depends on it.
        permissionHandle.request(mActivity) { isSuccess, _, _ ->
            LogUtil.d("广点通请求权限是否成功 $isSuccess")
        }
        // Runs right after the request is issued, not from its callback.
        PermissionHandle.ignorePermissionRequest(mActivity, *PERMISSIONS)
    }

    private fun reportPurchase(data: Map<String, String>) {
        val strOrderAmount = data["orderAmount"]
        // Stays 0 when the amount is missing, empty or unparsable, so PURCHASE is still logged,
        // with value 0.
        var value = 0

        try {
            if (!strOrderAmount.isNullOrEmpty()) {
                // The amount is multiplied by 100 and rounded to whole cents. For example, "12.5" becomes 1250
                // and "0.29" becomes 29, though 0.29*100 is 28.999999999999996 as a double.
                value = strOrderAmount.toDouble().times(100).roundToInt()
            }
        } catch (e: Exception) {
            // Parse failures are printed and swallowed so that reporting continues.
            e.printStackTrace()
        }

        val extInfo = JSONObject().apply {
            put("value", value)
        }

        GDTAction.logAction("PURCHASE", extInfo)
    }

    companion object{
        val PERMISSIONS = arrayOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE
        )
    }
}
