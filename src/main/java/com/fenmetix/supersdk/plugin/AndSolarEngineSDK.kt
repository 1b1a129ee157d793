/*
 * Connects SDK bus events to the SolarEngine tracker. After a CreateEvent supplies the activity, a
 * PluginEvent of type START_TRACK initializes the engine with the manifest app key and a distinct
 * id. SUBMIT_EVENT events forward a named custom event, with the remaining params sent as
 * attribution properties. isReYunInit is set only by a successful initialize callback, and it
 * gates onSubmit. onSubmit reports CreateRole submissions as registrations and sets the account id
 * super property.
 */
package com.fenmetix.supersdk.plugin

import android.app.Activity
import android.os.Looper

import com.fenmetix.libsupersdk.bus.BusProvider
import com.fenmetix.libsupersdk.bus.Subscribe
import com.fenmetix.libsupersdk.event.CreateEvent
import com.fenmetix.libsupersdk.event.InitSuccessEvent
import com.fenmetix.libsupersdk.event.PluginEvent
import com.fenmetix.libsupersdk.event.SubmitDataEvent
import com.fenmetix.libsupersdk.util.AndroidUtil
import com.fenmetix.libsupersdk.util.DataHelper
import com.fenmetix.libsupersdk.util.LogUtil
import com.fenmetix.supersdk.config.AndSolarEngineConfig
import com.reyun.solar.engine.OnAttributionListener
import com.reyun.solar.engine.SolarEngineConfig
import com.reyun.solar.engine.SolarEngineManager
import com.reyun.solar.engine.infos.SECustomEventModel
import com.reyun.solar.engine.infos.SELoginEventModel
import com.reyun.solar.engine.infos.SEOrderEventModel
import com.reyun.solar.engine.infos.SEPurchaseEventModel
import com.reyun.solar.engine.infos.SERegisterEventModel

import org.json.JSONObject

class AndSolarEngineSDK {

    private lateinit var mActivity: Activity
    /**
     * False until initialize reports code 0; nothing here sets it back.
     */
    private var isReYunInit: Boolean = false

    init {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            BusProvider.getInstance().register(this)
        }
    }

    @Subscribe
    fun onCreate(event: CreateEvent) {
        mActivity = event.context as Activity
    }

    private fun initParams(distId: String) {
        val appKey = AndroidUtil.getAppMetaData(mActivity, AndSolarEngineConfig.TRACK_APP_KEY)
        // Without a key nothing is initialized and isReYunInit stays false, so later submissions
        // are dropped with a log message.
        if (appKey.isEmpty()) {
            LogUtil.d("热力引擎初始化失败，缺少热力引擎appKey参数！")
            return
        }

        val debugMode = AndroidUtil.getAppMetaData(mActivity, AndSolarEngineConfig.TRACK_DEBUG_MODE)

        // preInit runs before the distinct-id super property is set and before initialize.
        SolarEngineManager.getInstance().preInit(mActivity, appKey)
        SolarEngineManager.getInstance().setSuperProperties(mActivity, "te_distinct_id", distId)
        val config = SolarEngineConfig.Builder()
            .isDebugModel(debugMode.toBoolean())
            .logEnabled()
            .build()
        config.setOnAttributionListener(object : OnAttributionListener {
            override fun onAttributionSuccess(attribution: JSONObject) {
            }

            override fun onAttributionFail(errorCode: Int) {
                LogUtil.d("热力引擎获取归因结果失败code=$errorCode")
            }
        })

        // On code 0, the engine's own _distinct_id from its preset properties is stored in
        // DataHelper under ry_distinctid.
        SolarEngineManager.getInstance().initialize(mActivity, appKey, config) { code ->
            if (code == 0) {
                isReYunInit = true
                val presetProperties = SolarEngineManager.getInstance().presetProperties
                val distinctId = presetProperties.getString("_distinct_id")
                DataHelper.instance().setKeyData("ry_distinctid", distinctId)
            } else {
                LogUtil.d("热力引擎初始化失败code=$code")
            }
        }
    }

    @Subscribe
    fun track(event: PluginEvent) {
        when(event.type){
            START_TRACK -> {
                // A missing id becomes an empty string.
                val distId = event.params[TD_DISTINCTID] ?: ""
                initParams(distId)
            }

            SUBMIT_EVENT -> {
                LogUtil.d("trackEvent ${event.params[EVENT_NAME]}")
                val params = event.params
                val eventName = params[EVENT_NAME]
                // Events without event_key are dropped after the log line above.
                if (eventName == null) return

                val properties = mutableMapOf<String, String>()
                // Copies every param except event_key, so {event_key=level_up, level=5} tracks
                // level_up with {level=5}.
                params.forEach { (key, value) ->
                    if (key != EVENT_NAME) {
                        properties[key] = value
                    }
                }
                trackEvent(eventName, properties)
            }

            else -> {}
        }
    }

    /**
     * 热力引擎打点事件
     */
    private fun trackEvent(eventName: String, data: Map<String, String>) {
        // All values go into the attribution properties; the regular properties object stays
        // empty.
        val attributionProperty = JSONObject()
        data.keys.forEach {
            val value = data[it] ?: ""
            attributionProperty.put(it, value)
        }

        val properties = JSONObject()
        val customEventModel = SECustomEventModel(eventName, properties, attributionProperty)
        SolarEngineManager.getInstance().track(customEventModel)
    }

    @Subscribe
    fun onSubmit(event: SubmitDataEvent) {
        // Submissions without an ext key return before the init check, so they produce no log
        // message.
        if (!event.getData().containsKey("ext")) return

        if (!isReYunInit) {
            LogUtil.d("热力引擎未初始化，请检查参数")
            return
        }

        // Only CreateRole is handled; any other ext value does nothing.
        when (event.data["ext"]) {
            "CreateRole" -> createRole(event)
        }
    }

    private fun createRole(event: SubmitDataEvent) {
        val attributes = JSONObject()
        attributes.put("roleId", event.getData("roleId"))
        val registerEvent = SERegisterEventModel("Mobile", "success", attributes)
        // A missing roleId gives an empty account id; the super property is set before the
        // register event is tracked.
        SolarEngineManager.getInstance().setSuperProperties(mActivity, "te_account_id", event.getData("roleId") ?: "")
        SolarEngineManager.getInstance().trackAppRegister(registerEvent)
    }

    private fun login(event: SubmitDataEvent) {
        val attributes = JSONObject()
        attributes.put("roleId", event.getData("roleId"))
        val loginEvent = SELoginEventModel("Mobile", "success", attributes)
        SolarEngineManager.getInstance().setSuperProperties(mActivity, "te_account_id", event.getData("roleId") ?: "")
        SolarEngineManager.getInstance().trackAppLogin(loginEvent)
    }

    private fun createOrder(event: SubmitDataEvent) {
        LogUtil.d("SubmitDataEvent，createOrder：")
        LogUtil.d("trackEvent ${event.data}")
        val attributes = JSONObject()
        var amountData = event.getData("orderAmount")
        if (amountData.isEmpty()) amountData = "0"
        val amount = amountData.toDouble()
        val orderModel = SEOrderEventModel(
            event.getData("orderId") ?: "",
            amount,
            event.getData("currency") ?: "",
            "",
            "",
            attributes
        )
        SolarEngineManager.getInstance().trackOrder(orderModel)
    }

    private fun pay(event: SubmitDataEvent) {
        LogUtil.d("SubmitDataEvent，pay")
        val orderType = event.getData("orderType")
        // A missing, empty or "unknown" orderType maps to "noValue"; FREE in any letter case
        // returns without tracking.
        val check = if (orderType.isNullOrEmpty() || orderType == "unknown") "noValue" else orderType
        if (check.equals("FREE", true)) return

        val attributes = JSONObject()
        var amountData = event.getData("orderAmount")
        if (amountData.isEmpty()) amountData = "0"
        val amount = amountData.toDouble()

        // virtualProductCount defaults to "1" before toInt, which throws on non-integer text.
        val purchaseModel = SEPurchaseEventModel(
            event.getData("orderId") ?: "",
            amount,
            event.getData("currency") ?: "",
            event.getData("pay_type") ?: "",
            event.getData("productId") ?: "",
            event.getData("productName") ?: "",
            (event.getData("virtualProductCount") ?: "1").toInt(),
            1,
            "",
            attributes
        )
        SolarEngineManager.getInstance().trackPurchase(purchaseModel)
    }

    @Subscribe
    fun initSuccess(event: InitSuccessEvent) {}

    /**
     * The PluginEvent type strings and parameter keys that track matches against.
     */
    companion object {
        const val START_TRACK = "TrackPluginStart"
        const val TD_DISTINCTID = "TD_DistinctId"
        const val SUBMIT_EVENT = "TrackPluginSubmit"
        const val EVENT_NAME = "event_key"
    }
}
