/*
 * A singleton that sends analytics events over HTTP. init reads the report URL, channel id and app
 * id from the app's manifest meta-data, builds the HTTP client and marks the reporter ready. The
 * setters add super app and user ids to later events. report packs each event into a JSON body and
 * posts it without waiting for a reply. Events are dropped without error until init succeeds,
 * while reporting is switched off, or once the activity is gone.
 */
package com.fenmetix.libopensdk.utils

import android.app.Activity
import com.fenmetix.libopensdk.architecture.network.HttpBuilder
import com.fenmetix.libopensdk.architecture.network.ICallback
import com.fenmetix.libopensdk.constant.TrackEventType
import com.fenmetix.libsupersdk.util.LogUtil
import com.fenmetix.libsupersdk.util.AndroidUtil
import java.lang.ref.WeakReference
import org.json.JSONObject

object AnalyticsTrackUtil {
    private var bInit = false
    private var bOn = true

    /**
     * These are set by init only. report checks the activity and bInit before reading them, so a
     * skipped or failed init never reaches an unset field.
     */
    private lateinit var reportUrl: String
    private lateinit var channelId: String
    private lateinit var openAppId: String
    private var superAppId: String = ""
    private var superUId: String = ""

    private lateinit var builder: HttpBuilder

    /**
     * Held weakly so the reporter does not keep the activity alive. Once it is collected, every
     * report returns early.
     */
    private var mainActivityRef: WeakReference<Activity>? = null

    private const val reportEndPoint = "trace/traceLog"

    fun init(mActivity: Activity) {
        mainActivityRef = WeakReference(mActivity)

        val defaultUrl = AndroidUtil.getAppMetaData(mActivity, "SSDK_SURL")
        channelId = AndroidUtil.getAppMetaData(mActivity, "SSDK_CHANNEL_ID")
        openAppId = AndroidUtil.getAppMetaData(mActivity, "OPENSDK_APP_ID")
        // The log service lives next to the app service: swap the path segment
        reportUrl = defaultUrl.replace("/app/", "/log/")
        // All three values must be non-empty. Otherwise builder stays unset and bInit stays false,
        // so every later report is dropped.
        if (reportUrl.isNotEmpty() && channelId.isNotEmpty() && openAppId.isNotEmpty()) {
            builder = HttpBuilder.Builder(mActivity).baseURL(reportUrl).build()
            bInit = true
        } else {
            LogUtil.e("埋点初始化异常, Meta数据丢失")
        }
    }

    fun setSuperAppId(appId: String) {
        superAppId = appId
    }

    fun setSuperUId(uId: String) {
        superUId = uId
    }

    fun switchOn(on: Boolean) {
        bOn = on
    }

    fun reportPay(eventType: TrackEventType) {
        report(eventType, "sdk_pay", null, null, null)
    }

    fun reportLogin(eventType: TrackEventType) {
        report(eventType, "sdk_launch", null, null, null)
    }

    /**
     * Same event name as the plain login report, but it also carries the failure code and message.
     */
    fun reportLogin(eventType: TrackEventType, errorCode: String?, errorMsg: String?) {
        report(eventType, "sdk_launch", null, errorCode, errorMsg)
    }

    fun report(eventType: TrackEventType, eventName: String?, status: String?, errorCode: String?, errorMsg: String?) {
        if (bOn.not()) return
        try {
            // Returns when init never ran or the activity has been collected.
            val activity = mainActivityRef?.get() ?: return
            if (!bInit) return
            LogUtil.d("埋点请求：" + eventType)

            val deviceId = OpenSDKUtil.getDeviceId(activity, "OpenSDK_device_info")
            val deviceModel = OpenSDKUtil.getDeviceModel(activity, "OpenSDK_device_info")

            val dataTime = System.currentTimeMillis().toString()

            // Null arguments become empty strings, so every key is always sent.
            val map = HashMap<String, String>()
            map["event_name"] = eventName ?: ""
            map["device_id"] = deviceId
            map["device_model"] = deviceModel
            map["channel_id"] = channelId
            map["open_id"] = openAppId
            map["super_id"] = superAppId
            map["super_uid"] = superUId
            map["error_code"] = errorCode ?: ""
            map["error_msg"] = errorMsg ?: ""
            // The event number and the enum constant name both go into the payload to identify the
            // step.
            map["report_num"] = eventType.eventNo.toString()
            map["step"] = eventType.name
            map["states"] = status ?: ""

            // The body is sent as one form field, jsonData, holding {"time": millis, "data":
            // {...}}.
            val form = HashMap<String, String>()
            val data = HashMap<String, Any>()
            data["time"] = dataTime
            data["data"] = map

            val json = JSONObject(data).toString()

            form["jsonData"] = json

            postAsync(form)
        } catch (e: Exception) {
            LogUtil.d("埋点异常：" + e)
        }
    }

    /**
     * The callback ignores both outcomes, so a failed report is not retried or surfaced.
     */
    private fun postAsync(data: Map<String, Any>) {
        builder.doRequest("post", reportEndPoint, data, object : ICallback {
            override fun onSuccess(result: String?) {
                // The report result is not used
            }

            override fun onFailure(msg: String?) {
                // The report result is not used
            }
        })
    }

}
