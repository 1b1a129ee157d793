/*
 * Tests the OpenSDK instance end to end against the shared test server. It covers init and its
 * config, coupons, phone login, logout and debug logging, tracking reports, one-key support, pay,
 * the web pages, real-name checks and the WeChat openid. Before each test, start resets the
 * server's app id and config, runs SuperSDK.onCreate, resets the SDK and clears the logging and
 * paying locks, so no test depends on what ran before it. Answers arrive asynchronously, so they
 * are collected in lists or local variables and polled with await. Refusals that give no callback
 * are read from the last SuperSDK log line or the latest toast.
 */
package com.fenmetix.opensdk

import android.app.Activity
import android.app.Dialog
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import com.fenmetix.await
import com.fenmetix.idle
import com.fenmetix.libopensdk.constant.OpenSDKPayAction
import com.fenmetix.libopensdk.constant.OpenSDKUserAction
import com.fenmetix.libopensdk.constant.TrackEventType
import com.fenmetix.libopensdk.isdk.OpenSDKLoginCallback
import com.fenmetix.libopensdk.isdk.OpenSDKPayCallback
import com.fenmetix.libopensdk.manager.DataManager
import com.fenmetix.libopensdk.manager.StatusManager
import com.fenmetix.libopensdk.model.OpenSDKOrderInfo
import com.fenmetix.libopensdk.model.OpenSDKPayInfo
import com.fenmetix.libopensdk.utils.AnalyticsTrackUtil
import com.fenmetix.libsupersdk.util.DataHelper
import com.fenmetix.libsupersdk.util.LogUtil
import com.fenmetix.logs
import com.fenmetix.server.OpenSDKServer
import com.fenmetix.supersdk.SuperSDK
import com.fenmetix.views
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OpenSDKTest {
    private val server = OpenSDKServer.shared
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val sdk = OpenSDKInst.instance()
    /**
     * loginResults collects every code and message the login callback reports, including the
     * logout result, which also reaches this callback. realNames collects the pass flags from
     * init's real-name listener.
     */
    private val loginResults = mutableListOf<Pair<Int, String>>()
    private val loginCallback = OpenSDKLoginCallback { code, _, msg -> loginResults += code to msg }
    private val realNames = mutableListOf<Boolean>()

    @Before
    fun start() {
        server.appId = "10001"
        // Keeps one-key login off for every test except the one that overrides these two keys.
        // putAll leaves any other config keys in place.
        server.config.putAll(mapOf("oneKeySwitch" to "false", "oneKeyRote" to "0"))
        SuperSDK.onCreate(activity)
        // reset also turns debug off, as logoutResetAndDebugSwitch shows, so setDebug(true) has to
        // come after it. StatusManager is shared state, so the logging and paying locks are
        // cleared here in case an earlier test left them set.
        sdk.reset()
        sdk.setDebug(true)
        StatusManager.unlockLoggingStatus()
        StatusManager.unlockPayingStatus()
    }

    /**
     * Passes both init callbacks and waits only for the result of the first one. The second
     * callback records whether a real-name check passed.
     */
    private fun init(appId: String = "10001"): Pair<Int, String> {
        var result: Pair<Int, String>? = null
        sdk.init(activity, appId, "1", "public-key", { code, msg -> result = code to msg }, { passed, _ -> realNames += passed })
        await { result != null }
        return result!!
    }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun <T : android.view.View> dialogViews(type: Class<T>) = dialog().window!!.decorView.views(type)

    /**
     * Refusals that never reach a callback, such as calling login before init, show up as the
     * newest line under this tag.
     */
    private fun lastLog() = logs("SuperSDK").last()

    /** Logs in through the phone dialog with the code that the server sent. */
    private fun login(phone: String) {
        sdk.login(loginCallback)
        // Assumes the login dialog holds two EditTexts and then two Buttons in layout order: phone
        // field, code field, get-code button, login button.
        val (phoneField, codeField) = dialogViews(EditText::class.java)
        val (getCode, login) = dialogViews(Button::class.java)
        phoneField.setText(phone)
        getCode.performClick()
        await { server.smsCode(phone) != null }
        codeField.setText(server.smsCode(phone))
        login.performClick()
        // This returns as soon as loginResults is non-empty, so it only waits for this login while
        // the list starts out empty.
        await { loginResults.isNotEmpty() }
    }

    @Test
    fun initChecksItsParametersThenFetchesTheConfig() {
        var failure: String? = null
        // An empty app id is refused synchronously with the parameter message, because the
        // assertion that follows has no await.
        sdk.init(activity, "", "1", "public-key") { _, msg -> failure = msg }
        assertEquals("初始化参数不能为空或者null", failure)
        assertEquals(OpenSDKUserAction.INIT_SUCCESS.actionCode to "", init())
        assertTrue(StatusManager.isInitSuccess)
        // A successful init sets the application's locale to zh-CN by default. Later in this test
        // the LOCALE meta-data is set to en and a second init switches the locale to plain
        // English.
        assertEquals(Locale("zh", "CN"), activity.applicationContext.resources.configuration.locales[0])
        assertEquals("zh-CN", sdk.language)
        // The device id is kept in the DEVICE_INFO_TAG preferences under the key device_id.
        assertEquals(sdk.deviceId, activity.getSharedPreferences(OpenSDKInst.DEVICE_INFO_TAG, 0).getString("device_id", null))
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!.metaData.putString(OpenSDKInst.LOCALE, "en")
        init()
        assertEquals(Locale("en"), activity.applicationContext.resources.configuration.locales[0])
    }

    @Test
    fun initRefusedByTheServerFailsAndLoginStaysRefused() {
        // start sets the server's app id to 10001, so 99999 is refused with the server's
        // app-missing message and INIT_FAIL.
        assertEquals(OpenSDKUserAction.INIT_FAIL.actionCode to "应用不存在", init("99999"))
        // After a failed init, login never calls back and opens no dialog. It only writes the
        // init-required line to the log.
        sdk.login { _, _, _ -> fail() }
        assertEquals("初始化成功才能调用登录接口", lastLog())
        assertNull(ShadowDialog.getLatestDialog())
    }

    /**
     * Asks both coupon questions together and waits until both callbacks have answered with
     * non-null values.
     */
    private fun coupons(userId: String): List<Boolean?> {
        var available: Boolean? = null
        var expiresToday: Boolean? = null
        sdk.hasAvailableCoupon(userId) { available = it }
        sdk.getTodayExpireCoupon(userId) { expiresToday = it }
        await { available != null && expiresToday != null }
        return listOf(available, expiresToday)
    }

    @Test
    fun couponsTellWhetherOneIsAvailableAndWhetherOneExpiresToday() {
        init()
        // The time is today at 23:59:59 local time, with milliseconds left as they are. c-later
        // ends two days after that (2 × 86,400,000 ms), and c-expired ended a minute ago.
        val endOfToday = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59) }.timeInMillis
        server.addCoupon("c-today", endOfToday)
        server.addCoupon("c-later", endOfToday + 2 * 86_400_000)
        server.addCoupon("c-expired", System.currentTimeMillis() - 60_000)
        // The ids given to addCoupon are passed back as user ids. Each pair is (available, expires
        // today): only c-today expires today, c-later is available without expiring today, and
        // c-expired is neither.
        assertEquals(listOf(true, true), coupons("c-today"))
        assertEquals(listOf(true, false), coupons("c-later"))
        assertEquals(listOf(false, false), coupons("c-expired"))
        // Once the server's app id no longer matches the app id the SDK was initialised with, even
        // c-today reports neither.
        server.appId = "other"
        assertEquals(listOf(false, false), coupons("c-today"))
        // An empty user id is refused without a callback, and the refusal only shows in the log.
        sdk.hasAvailableCoupon("") { fail() }
        assertEquals("SuperSDKUid为空", lastLog())
    }

    @Test
    fun logoutResetAndDebugSwitch() {
        init()
        login("13800000004")
        sdk.logout()
        // The logout result reaches the login callback rather than a callback of its own.
        assertEquals(OpenSDKUserAction.LOGOUT_SUCCESS.actionCode, loginResults.last().first)
        assertFalse(sdk.isLogin)
        // With debug off, LogUtil.d writes nothing, so the newest SuperSDK line is still "on".
        LogUtil.d("on")
        sdk.setDebug(false)
        LogUtil.d("off")
        assertEquals("on", lastLog())
        sdk.setDebug(true)
        // reset turns debug off again, even right after setDebug(true).
        sdk.reset()
        assertFalse(sdk.isDebug)
    }

    @Test
    fun trackingReportsReachTheLogServiceUnlessSwitchedOff() {
        // The pay report is sent while the switch is off, and the last assertion checks that no
        // sdk_pay event ever reached the server.
        AnalyticsTrackUtil.switchOn(false)
        AnalyticsTrackUtil.reportPay(TrackEventType.LOGIN_SUCCESS)
        AnalyticsTrackUtil.switchOn(true)
        AnalyticsTrackUtil.reportLogin(TrackEventType.LOGIN_SUCCESS, "7", "refused")
        val data = { log: JSONObject -> log.getJSONObject("data") }
        // Reports reach the server asynchronously and other reports may already be there, so the
        // test polls for this one by its error_msg and takes the newest match.
        await { server.traceLogs.any { data(it).optString("error_msg") == "refused" } }
        val report = data(server.traceLogs.last { data(it).optString("error_msg") == "refused" })
        assertEquals(listOf("sdk_launch", "1", "10001", "20001", "LOGIN_SUCCESS", "1"),
            listOf("event_name", "channel_id", "open_id", "super_id", "step", "report_num").map { report.getString(it) })
        assertFalse(server.traceLogs.any { data(it).optString("event_name") == "sdk_pay" })
    }

    @Test
    fun oneKeySupportFollowsTheConfigAndThePushInit() {
        // isSupportOneKey depends on both config switches, with oneKeyRote at 100, and on the
        // push-init flag in DataHelper. loadOneKeySupport has to be called again after the flag
        // changes before the new value is used.
        server.config.putAll(mapOf("oneKeySwitch" to "true", "oneKeyRote" to "100"))
        init()
        DataHelper.instance().setKeyData("jpushOneKeyInitSuccess", "true")
        sdk.loadOneKeySupport()
        assertTrue(sdk.isSupportOneKey)
        DataHelper.instance().setKeyData("jpushOneKeyInitSuccess", "false")
        sdk.loadOneKeySupport()
        assertFalse(sdk.isSupportOneKey)
    }

    @Test
    fun phoneLoginSendsACodeWaitsToResendAndLogsIn() {
        // isInitSuccess is shared across tests, so it is cleared here to make sure login's init
        // guard fires.
        StatusManager.isInitSuccess = false
        sdk.login(loginCallback)
        assertEquals("初始化成功才能调用登录接口", lastLog())
        init()
        sdk.login(loginCallback)
        // A second login while the first is still in progress is refused with the "logging in,
        // don't click again" log line.
        sdk.login(loginCallback)
        assertEquals("正在登录，请不要重复点击", lastLog())
        val (phoneField, codeField) = dialogViews(EditText::class.java)
        val (getCode, login) = dialogViews(Button::class.java)
        // Pressing login with both fields empty only shows a toast and sends nothing.
        login.performClick()
        assertEquals("请输入手机号和验证码", ShadowToast.getTextOfLatestToast())
        phoneField.setText("13800000007")
        getCode.performClick()
        // Waits both for the code to arrive and for the get-code button to disable as its
        // countdown starts. The label then reads 60s, or 59s if a tick has already passed.
        await { server.smsCode("13800000007") != null && !getCode.isEnabled }
        assertTrue(getCode.text.matches(Regex("(59|60)s")))
        // Appending 0 makes the code wrong, which gives LOGIN_FAIL with the server's wrong-code
        // message while the dialog stays open.
        codeField.setText(server.smsCode("13800000007") + "0")
        login.performClick()
        await { loginResults.isNotEmpty() }
        assertEquals(OpenSDKUserAction.LOGIN_FAIL.actionCode to "验证码错误", loginResults.removeAt(0))
        // Cancelling the dialog reports LOGIN_CANCEL and releases the logging lock. idle lets the
        // cancel handling run before the assertions.
        dialog().cancel()
        idle()
        assertEquals(OpenSDKUserAction.LOGIN_CANCEL.actionCode, loginResults.removeAt(0).first)
        assertFalse(StatusManager.isLogging)
        sdk.login(loginCallback)
        idle()
        // The new dialog's get-code button starts out disabled, so the countdown from the earlier
        // request carries over into it.
        assertFalse(dialogViews(Button::class.java)[0].isEnabled)
        // The same code is entered again and is still accepted after the failed attempt.
        dialogViews(EditText::class.java).zip(listOf("13800000007", server.smsCode("13800000007"))).forEach { (field, text) -> field.setText(text) }
        dialogViews(Button::class.java)[1].performClick()
        await { loginResults.isNotEmpty() }
        assertEquals(OpenSDKUserAction.LOGIN_SUCCESS.actionCode to "", loginResults.last())
        // The success toast masks the middle four digits of the phone number, and the phone number
        // itself becomes the nickname.
        assertEquals("138****0007 登录成功", ShadowToast.getTextOfLatestToast())
        assertEquals("13800000007", sdk.userInfo.nickName)
        // loadUserInfo returns the same object that userInfo holds.
        assertSame(sdk.userInfo, sdk.loadUserInfo())
        assertTrue(sdk.isLogin && !StatusManager.isLogging)
        // A trace log that carries the new user's super_uid shows the login was reported. The
        // newest SolarEngine line carries the phone-login event value.
        await { server.traceLogs.any { it.getJSONObject("data").getString("super_uid") == sdk.userInfo.userId } }
        assertTrue(logs("SolarEngine").last().contains("attributes={\"event_value\":\"手机号登录\"}"))
    }

    @Test
    fun payCreatesTheOrderAndAsksTheServerOnceTheCashierCloses() {
        init()
        val order = OpenSDKOrderInfo("cp-1", "钻石", "6.00")
        val payResults = mutableListOf<Triple<Int, OpenSDKPayInfo?, String>>()
        val callback = OpenSDKPayCallback { code, payInfo, msg -> payResults += Triple(code, payInfo, msg) }
        sdk.pay(order, callback)
        // Pay before login only writes to the log. setLogin(true) then sets the login flag with no
        // recent account, so pay fails through the callback with a null payInfo and releases the
        // paying lock.
        assertEquals("请先登录再进行支付操作", lastLog())
        sdk.setLogin(true)
        DataManager.getInstance().recentLoginAccount = null
        sdk.pay(order, callback)
        assertEquals(Triple(OpenSDKPayAction.PAY_FAIL.actionCode, null, "userInfo is null, please login first"), payResults.removeAt(0))
        assertFalse(StatusManager.isPaying)
        login("13800000008")
        // Runs two pay rounds. The first cashier is closed unpaid, and the second is closed after
        // the server marks its order paid. In each round a repeat pay while the cashier is open is
        // refused with the paying log line.
        val orderIds = (1..2).map { attempt ->
            sdk.pay(order, callback)
            sdk.pay(order, callback)
            assertEquals("正在支付", lastLog())
            await { dialog().isShowing && dialogViews(WebView::class.java).isNotEmpty() }
            // The order id is everything after "orderId=" in the cashier page's URL.
            val orderId = shadowOf(dialogViews(WebView::class.java)[0]).lastLoadedUrl.substringAfter("orderId=")
            if (attempt == 2) server.markPaid(orderId)
            dialog().dismiss()
            // The answer only comes after the cashier closes and the server has been asked, so
            // waiting for exactly attempt results keeps the two rounds apart.
            await { payResults.size == attempt }
            assertFalse(StatusManager.isPaying)
            orderId
        }
        assertEquals(Triple(OpenSDKPayAction.PAY_FAIL.actionCode, null, "unpaid"), payResults[0])
        assertEquals(OpenSDKPayAction.PAY_SUCCESS.actionCode, payResults[1].first)
        // The success answer carries the second round's order id and the order's amount string,
        // "6.00".
        assertEquals(listOf(orderIds[1], "6.00"), payResults[1].second!!.let { listOf(it.orderId, it.amount) })
    }

    @Test
    fun userCenterCodeBoxAndWalletShowTheServersPages() {
        init()
        // With an empty user id, the user centre shows a login toast while the wallet only writes
        // to the log.
        sdk.openUserCenter("")
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        sdk.openMyWallet("")
        assertEquals("SuperSDKUid为空", lastLog())
        // Each opener loads its page in the latest dialog's first WebView. Removing baseUrl leaves
        // the path and query, with the app id from init appended.
        val urls = listOf({ sdk.openUserCenter("u1") }, { sdk.openCodeBox("u1") }, { sdk.openMyWallet("u1") }).map { open ->
            open()
            shadowOf(dialogViews(WebView::class.java)[0]).lastLoadedUrl.removePrefix(sdk.baseUrl)
        }
        assertEquals(listOf("user/center?userId=u1&appId=10001", "user/center?type=codeBox&userId=u1&appId=10001", "user/wallet?userId=u1&appId=10001"), urls)
    }

    @Test
    fun realNameChecksTheIdNumberAndHoldsTheForcedDialog() {
        init()
        login("13800000010")
        sdk.openForceRealName(activity)
        // The forced real-name dialog cannot be cancelled, while the optional one at the end of
        // the test can.
        assertFalse(shadowOf(dialog()).isCancelable)
        val (name, idNumber) = dialogViews(EditText::class.java)
        val submit = dialogViews(Button::class.java)[0]
        submit.performClick()
        assertEquals("请输入姓名和身份证号", ShadowToast.getTextOfLatestToast())
        name.setText("张三")
        // Each pass in the loop asserts only that the reported result matches the dialog's state:
        // a pass closes the forced dialog and a refusal leaves it open. The toast checked
        // afterwards comes from the refused attempt.
        for (number in listOf("110105194912310021", "11010519491231002X")) {
            idNumber.setText(number)
            submit.performClick()
            await { realNames.isNotEmpty() }
            assertEquals(realNames.removeAt(0), !dialog().isShowing)
        }
        assertEquals("身份证号不正确", ShadowToast.getTextOfLatestToast())
        sdk.openOptionalRealName(activity)
        assertTrue(shadowOf(dialog()).isCancelable)
    }

    @Test
    fun wxOpenidIsTheLoggedInUsersOpenidForThisApp() {
        init()
        login("13800000011")
        val openids = mutableListOf<String?>()
        // Two requests give the same wx-prefixed openid for the logged-in user.
        repeat(2) { sdk.getWXOpenid { openid, _ -> openids += openid } }
        await { openids.size == 2 }
        assertTrue(openids[0]!!.startsWith("wx"))
        assertEquals(openids[0], openids[1])
    }
}
