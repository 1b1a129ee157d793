/*
 * Runs a whole game session under Robolectric and prints each step's outcome instead of asserting
 * it. The SuperSDK calls come first, and their effects are read back from the GDTAction and
 * SolarEngine log tags. Then the OpenSDK instance is initialised and logged in through its phone
 * dialog, using the SMS code the shared test server holds for that number. After that it is asked
 * about coupons, opens and closes its cashier page unpaid, opens the user centre and logs out.
 * Each asynchronous answer is turned into a plain value by answer, which polls the main looper
 * until the answer arrives.
 */
package com.fenmetix

import android.app.Activity
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import com.fenmetix.libopensdk.model.OpenSDKOrderInfo
import com.fenmetix.opensdk.OpenSDKInst
import com.fenmetix.server.OpenSDKServer
import com.fenmetix.supersdk.SuperSDK
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A game's part, run by the README's example command: the start's calls, then the OpenSDK's. */
@RunWith(RobolectricTestRunner::class)
class Example {
    private fun dialogView() = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Hands the call a setter for the result, then idles the main looper until something has been
     * set. A callback that never fires, or that only ever gives null, ends in await's timeout.
     */
    private fun <T> answer(call: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        call { result = it }
        await { result != null }
        return result!!
    }

    @Test
    fun run() {
        val server = OpenSDKServer.shared
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        SuperSDK.onCreate(activity)
        SuperSDK.init()
        println("create, init: ${logs("GDTAction")}")
        SuperSDK.onResume()
        SuperSDK.submitData(mapOf("ext" to "CreateRole", "roleId" to "role-1"))
        SuperSDK.submitData(mapOf("ext" to "Pay", "orderAmount" to "12.5"))
        // drop(1) skips the init entry that was already printed, so only the actions logged since
        // then appear.
        println("resume, submit CreateRole, submit Pay: ${logs("GDTAction").drop(1)}")
        SuperSDK.track("TrackPluginStart", mapOf("TD_DistinctId" to "td-1"))
        SuperSDK.track("TrackPluginSubmit", mapOf("event_key" to "level_up", "level" to "2"))
        println("tracking start, tracking event: ${logs("SolarEngine")}")

        val sdk = OpenSDKInst.instance()
        println("init: " + answer { done -> sdk.init(activity, "10001", "1", "public-key") { code, msg -> done("$code $msg") } })
        val login = answer<String> { done ->
            sdk.login { code, user, msg -> done("$code ${user?.userId} ${user?.nickName} $msg") }
            // The destructuring depends on layout order: the first EditText is the phone field and
            // the second the code field. Likewise the first Button asks for a code and the second
            // logs in.
            val (phone, code) = dialogView().views(EditText::class.java)
            val (getCode, loginButton) = dialogView().views(Button::class.java)
            phone.setText("13900000001")
            getCode.performClick()
            await { server.smsCode("13900000001") != null }
            code.setText(server.smsCode("13900000001"))
            loginButton.performClick()
        }
        println("login: $login")
        val userId = sdk.userInfo.userId
        println("coupons: available " + answer { done -> sdk.hasAvailableCoupon(userId) { done(it) } })
        val pay = answer<String> { done ->
            sdk.pay(OpenSDKOrderInfo("cp-order-1", "60 diamonds", "6.00")) { code, payInfo, msg -> done("$code ${payInfo?.orderId} $msg") }
            await { ShadowDialog.getLatestDialog().isShowing && dialogView().views(WebView::class.java).isNotEmpty() }
            println("cashier page: " + shadowOf(dialogView().views(WebView::class.java)[0]).lastLoadedUrl)
            // Closing the cashier before paying makes the pay callback answer, and that answer is
            // what this block returns.
            ShadowDialog.getLatestDialog().dismiss()
        }
        println("pay, cashier closed unpaid: $pay")
        sdk.openUserCenter(userId)
        println("user centre page: " + shadowOf(dialogView().views(WebView::class.java)[0]).lastLoadedUrl)
        sdk.logout()
        println("logout: isLogin ${sdk.isLogin}")
    }
}
