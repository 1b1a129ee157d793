/*
 * The page events open a server web page in a dialog. The real-name and openid events send
 * requests through OpenSDKConfigUtil and answer through callbacks kept on OpenSDKInst. Every
 * helper works on OpenSDKInst's activity or on one passed in, so it must run on the main thread.
 */
package com.fenmetix.libopensdk.ui

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.fenmetix.libopensdk.common.OpenSDKConfigUtil
import com.fenmetix.libopensdk.event.OpenWalletEvent
import com.fenmetix.libopensdk.event.RealNameEvent
import com.fenmetix.libopensdk.event.UserCenterEvent
import com.fenmetix.libopensdk.event.WXOpenidEvent
import com.fenmetix.libsupersdk.bus.Subscribe
import com.fenmetix.opensdk.OpenSDKInst
import java.net.URLEncoder

/**
 * The OpenSDK's toasts and dialogs, and the subscribers that open them for the posted events.
 */
class UIManager private constructor() {

    fun showLoginSuccessToast(account: String) {
        toast("$account 登录成功")
    }

    fun toast(text: String) {
        // Uses OpenSDKInst's current activity, not the one a dialog was built on.
        Toast.makeText(OpenSDKInst.instance().activity, text, Toast.LENGTH_SHORT).show()
    }

    /** A dialog on the activity showing the views one below another. */
    fun dialog(activity: Activity, vararg views: View): Dialog {
        val column = LinearLayout(activity)
        column.orientation = LinearLayout.VERTICAL
        // Views stack in the order given; the dialog comes back unshown, so the caller must call
        // show.
        views.forEach(column::addView)
        return Dialog(activity).apply { setContentView(column) }
    }

    @Subscribe
    fun onUserCenter(event: UserCenterEvent) {
        showPage("user/center", event.data)
    }

    @Subscribe
    fun onOpenWallet(event: OpenWalletEvent) {
        showPage("user/wallet", event.data)
    }

    @Subscribe
    fun onRealName(event: RealNameEvent) {
        // The event must carry an activity; the !! throws otherwise.
        val activity = event.context!!
        val name = EditText(activity).apply { hint = "姓名" }
        val idNumber = EditText(activity).apply { hint = "身份证号" }
        val submit = Button(activity).apply { text = "提交" }
        val dialog = dialog(activity, name, idNumber, submit)
        // A forced check can't be closed with back or an outside touch; only a successful answer
        // dismisses it.
        dialog.setCancelable(!event.force)
        submit.setOnClickListener {
            if (name.text.isBlank() || idNumber.text.isBlank()) {
                toast("请输入姓名和身份证号")
                return@setOnClickListener
            }
            val form = mapOf("userId" to loggedInUserId(), "name" to name.text.toString(), "idNumber" to idNumber.text.toString())
            OpenSDKConfigUtil.request("realname/check", form) { data, msg ->
                if (data != null) dialog.dismiss() else toast(msg)
                // On failure the dialog stays open for another try. The optional callback hears
                // both outcomes, with an empty message on success.
                OpenSDKInst.instance().otherCallback?.onResult(data != null, msg)
            }
        }
        dialog.show()
    }

    @Subscribe
    fun onWXOpenid(event: WXOpenidEvent) {
        // A success answer must hold openid, else getString throws; on failure the callback gets
        // null with the message.
        OpenSDKConfigUtil.request("wx/openid", mapOf("userId" to loggedInUserId())) { data, msg ->
            OpenSDKInst.instance().wxOpenidCallback?.onOpenidResult(data?.getString("openid"), msg)
        }
    }

    /**
     * Empty when no one is logged in, so the server gets an empty userId.
     */
    private fun loggedInUserId() = OpenSDKInst.instance().userInfo?.userId ?: ""

    private fun showPage(path: String, query: Map<String, String>) {
        val inst = OpenSDKInst.instance()
        // Only values are encoded, and appId is added last, overriding one in the event. Data
        // {"role": "a b"} on "user/center" gives the base URL + "user/center?role=a+b&appId="
        // followed by the app's id.
        val url = inst.baseUrl + path + "?" + (query + ("appId" to inst.grantApp)).entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }
        pageDialog(inst.activity, url).show()
    }

    /** A dialog on the activity showing the web page at url. */
    fun pageDialog(activity: Activity, url: String): Dialog {
        val page = WebView(activity)
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to
        // another app.
        page.webViewClient = WebViewClient()
        page.loadUrl(url)
        return dialog(activity, page)
    }

    companion object {
        private val instance = UIManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
