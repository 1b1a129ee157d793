/*
 * Wraps every call to the server. request adds the app's id and channel, posts the form, and
 * reduces the JSON answer to a data object or an error message, delivered on the main thread.
 * getConfig and getAvailableCoupon build on request, as do the UI and channel classes. getConfig
 * also records init success in StatusManager and stores the config in DataManager.
 */
package com.fenmetix.libopensdk.common

import com.fenmetix.libopensdk.architecture.network.HttpBuilder
import com.fenmetix.libopensdk.architecture.network.ICallback
import com.fenmetix.libopensdk.constant.OpenSDKUserAction
import com.fenmetix.libopensdk.isdk.OpenSDKCouponCallback
import com.fenmetix.libopensdk.isdk.OpenSDKInitCallback
import com.fenmetix.libopensdk.manager.DataManager
import com.fenmetix.libopensdk.manager.StatusManager
import com.fenmetix.libopensdk.model.ConfigInfo
import com.fenmetix.libopensdk.model.CouponInfo
import com.fenmetix.libopensdk.model.CouponModel
import com.fenmetix.opensdk.OpenSDKInst
import org.json.JSONException
import org.json.JSONObject

object OpenSDKConfigUtil {

    /** Fetches the config; init is done once the server has answered with it. */
    @JvmStatic
    fun getConfig(initCallback: OpenSDKInitCallback) {
        // Init success is recorded in StatusManager before either callback runs, so the game sees
        // the final flag; a failed request leaves it false.
        request("config", mapOf("version" to OpenSDKInst.instance().version)) { data, msg ->
            StatusManager.isInitSuccess = data != null
            if (data == null) {
                initCallback.onInitResult(OpenSDKUserAction.INIT_FAIL.actionCode, msg)
            } else {
                // Missing keys give empty strings; the config lands in DataManager before
                // INIT_SUCCESS is reported.
                DataManager.getInstance().configInfo = ConfigInfo(data.optString("oneKeySwitch"), data.optString("oneKeyRote"))
                initCallback.onInitResult(OpenSDKUserAction.INIT_SUCCESS.actionCode, "")
            }
        }
    }

    /** The user's unexpired coupons; not ok when the server can't give them. */
    @JvmStatic
    fun getAvailableCoupon(userId: String, callback: OpenSDKCouponCallback) {
        request("coupon/available", mapOf("userId" to userId)) { data, _ ->
            val coupons = data?.optJSONArray("coupons")
            // No answer or no coupons array gives length 0, so the !! is only reached when coupons
            // is non-null; each entry needs a numeric expireTime or getLong throws.
            val models = List(coupons?.length() ?: 0) { CouponModel(coupons!!.getJSONObject(it).getLong("expireTime")) }
            // isOk follows only whether the request succeeded, so an answer without coupons is ok
            // with an empty list.
            callback.onCouponResult(CouponInfo(data != null, models))
        }
    }

    /**
     * Posts the form, with the app's id and channel, to the OpenSDK server. The answer's data comes back
     * when its code is 0, else null with the server's message.
     */
    @JvmStatic
    fun request(path: String, params: Map<String, Any>, answer: (JSONObject?, String) -> Unit) {
        val inst = OpenSDKInst.instance()
        // These sit on the right of +, so they replace any appId or channel the caller passed.
        val form = params + mapOf("appId" to inst.grantApp, "channel" to inst.channel)
        HttpBuilder.Builder(inst.activity).baseURL(inst.baseUrl).build().doRequest("post", path, form, object : ICallback {
            override fun onSuccess(result: String?) {
                val json = try {
                    // A null or non-JSON body makes the parse fail, which leads to the null
                    // branch.
                    JSONObject(result ?: "")
                } catch (e: JSONException) {
                    null
                }
                // A missing code counts as -1 and fails. A success without a data object still
                // yields an empty JSONObject, so null always means failure. On failure the message
                // is the answer's msg, empty when absent, or the raw text for an unparseable body.
                if (json != null && json.optInt("code", -1) == 0) answer(json.optJSONObject("data") ?: JSONObject(), "")
                else answer(null, json?.optString("msg") ?: "bad answer: $result")
            }

            override fun onFailure(msg: String?) {
                answer(null, msg ?: "")
            }
        })
    }
}
