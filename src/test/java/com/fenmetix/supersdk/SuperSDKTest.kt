/*
 * Tests the SuperSDK side. The events SuperSDK posts are checked through the GDTAction and
 * SolarEngine log tags, and the file also covers request signing, the phone-permission flow and
 * the SMS-code countdown. Before each test, start turns on debug logging and runs
 * SuperSDK.onCreate with a freshly built activity. Asynchronous steps are advanced by idling the
 * main looper, and real sleeps are used where the countdown measures wall-clock time.
 */
package com.fenmetix.supersdk

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import com.fenmetix.libsupersdk.manager.ReqDataManager
import com.fenmetix.libsupersdk.sdk.PermissionSelfUtil
import com.fenmetix.libsupersdk.util.DataHelper
import com.fenmetix.libsupersdk.util.LogUtil
import com.fenmetix.idle
import com.fenmetix.logs
import com.fenmetix.opensdk.phone.ui.CountTimeDownUtil
import com.fenmetix.supersdk.plugin.AndGDT
import com.reyun.solar.engine.SolarEngineManager
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SuperSDKTest {
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity: Activity = controller.get()

    @Before
    fun start() {
        LogUtil.setDebugMode(true)
        SuperSDK.onCreate(activity)
    }

    @Test
    fun gdtTracksInitPermissionsResumeRoleAndPay() {
        SuperSDK.init()
        // init reaches GDTAction.init exactly once. That first log entry is dropped from the later
        // check of the action list.
        assertEquals(listOf("init 1110000001 local-gdt-secret CHANNEL_TENCENT tencent"), logs("GDTAction"))
        // init also shows a permissions rationale dialog, and confirming it requests
        // AndGDT.PERMISSIONS in their declared order.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("SuperSDK需要以下权限", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(AndGDT.PERMISSIONS.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        SuperSDK.onResume()
        SuperSDK.submitData(mapOf("ext" to "CreateRole"))
        SuperSDK.submitData(mapOf("ext" to "Pay", "orderAmount" to "12.5"))
        SuperSDK.submitData(mapOf("ext" to "Login"))
        // The Login submission logs nothing. PURCHASE carries the amount in cents, so an
        // orderAmount of 12.5 becomes a value of 1250.
        assertEquals(listOf("logAction START_APP", "logAction REGISTER", "logAction PURCHASE {\"value\":1250}"), logs("GDTAction").drop(1))
    }

    @Test
    fun solarEngineStartsOnlyWithItsKeyAndTracksAfterInit() {
        // This CreateRole is submitted before Solar Engine has started, so it leaves no log entry.
        SuperSDK.submitData(mapOf("ext" to "CreateRole", "roleId" to "r1"))
        val metaData = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!.metaData
        val appKey = metaData.getString("SOLAR_TRACK_APP_KEY")
        // Without the SOLAR_TRACK_APP_KEY meta-data, TrackPluginStart does nothing at all.
        metaData.remove("SOLAR_TRACK_APP_KEY")
        SuperSDK.track("TrackPluginStart", mapOf("TD_DistinctId" to "td1"))
        assertEquals(emptyList<String>(), logs("SolarEngine"))
        metaData.putString("SOLAR_TRACK_APP_KEY", appKey)
        SuperSDK.track("TrackPluginStart", mapOf("TD_DistinctId" to "td1"))
        SuperSDK.track("TrackPluginSubmit", mapOf("event_key" to "level_up", "level" to "3"))
        SuperSDK.submitData(mapOf("roleId" to "r1"))
        SuperSDK.submitData(mapOf("ext" to "CreateRole", "roleId" to "r1"))
        // With the key restored, the start call runs preInit, sets te_distinct_id from
        // TD_DistinctId and initializes. event_key becomes the event name and the other params
        // become attributes. A submission without ext logs nothing, while CreateRole sets
        // te_account_id from roleId and then registers.
        assertEquals(
            listOf(
                "preInit local-solar-key", "superProperties te_distinct_id=td1", "initialize local-solar-key debug=true log=true",
                "track SECustomEventModel(eventName=level_up, properties={}, attributes={\"level\":\"3\"})",
                "superProperties te_account_id=r1", "register SERegisterEventModel(type=Mobile, status=success, attributes={\"roleId\":\"r1\"})"
            ),
            logs("SolarEngine")
        )
        // The preset distinct id is copied into DataHelper under ry_distinctid.
        val distinctId = SolarEngineManager.getInstance().presetProperties.getString("_distinct_id")
        assertEquals(distinctId, DataHelper.instance().getDataByKey("ry_distinctid"))
    }

    @Test
    fun requestDataIsSignedWithTheAppSecret() {
        val request = ReqDataManager.generateLoginData("uid", "at", "rt", mapOf("from" to "test"))
        assertEquals(mapOf("sdk_uid" to "uid", "access_token" to "at", "refresh_token" to "rt"), request.data)
        // The sign is the MD5 hex of the data as key=value pairs sorted by key and joined with
        // "&", with the app secret appended directly after it:
        // "access_token=at&refresh_token=rt&sdk_uid=uid" followed by "local-app-secret".
        val sign = MessageDigest.getInstance("MD5").digest("access_token=at&refresh_token=rt&sdk_uid=uidlocal-app-secret".toByteArray())
        assertEquals(sign.joinToString("") { "%02x".format(it) }, request.sign)
        assertEquals(listOf("20001", "1"), listOf(request.appId, request.appChannelId))
        assertEquals("com.fenmetix.supersdk", request.common!!["package_name"])
        assertEquals(mapOf("from" to "test"), request.extra)
        assertTrue(request.time > 0)
        // Without an extra map, the request's extra is null rather than an empty map.
        assertNull(ReqDataManager.generateInitBindData("1", "2").extra)
    }

    @Test
    fun phonePermissionIsExplainedAskedAnsweredAndNotAskedAgain() {
        var answers = 0
        PermissionSelfUtil.requestPermission(activity) { answers++ }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("SuperSDK需要读取设备信息", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Confirming the rationale dialog only asks for READ_PHONE_STATE. The callback fires once
        // the activity has paused and resumed, even though no permission result is delivered.
        assertEquals(0, answers)
        controller.pause().resume()
        assertEquals(1, answers)
        PermissionSelfUtil.requestPermission(activity) { answers++ }
        assertEquals(2, answers)
        // The second request answers at once and shows no new dialog, since the latest dialog is
        // still the first one.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun countdownTicksWholeSecondsContinuesAndCancels() {
        val ticks = mutableListOf<Long>()
        var finished = false
        val countdown = CountTimeDownUtil()
        countdown.setOnCountDownListener(object : CountTimeDownUtil.OnCountDownListener {
            override fun onTick(time: Long) {
                ticks += time
            }

            override fun onFinish() {
                finished = true
            }
        })
        countdown.start(3000)
        assertTrue(countdown.isCounting)
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        // start(3000) with four seconds of idling gives three consecutive whole-second ticks,
        // counting down, followed by onFinish.
        assertEquals(listOf(ticks[0], ticks[0] - 1, ticks[0] - 2), ticks)
        assertTrue(finished)
        countdown.start(5000)
        // cancel(false) pauses the countdown but keeps isCounting true.
        countdown.cancel(false)
        assertTrue(countdown.isCounting)
        Thread.sleep(1100)
        ticks.clear()
        countdown.continueCount()
        idle()
        // Paused time still counts against the countdown: 5000 ms minus about 1100 ms of real
        // sleep leaves about 3900 ms, so the next tick reports 3.
        assertEquals(listOf(3L), ticks)
        countdown.cancel(true)
        assertFalse(countdown.isCounting)
        countdown.start(5000)
        // cancel(true) and release() both stop a running countdown. start(1) then finishes within
        // 5 ms of real time.
        CountTimeDownUtil.release()
        assertFalse(countdown.isCounting)
        countdown.start(1)
        Thread.sleep(5)
        assertFalse(countdown.isCounting)
    }
}
