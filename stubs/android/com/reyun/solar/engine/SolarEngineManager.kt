// Stand-in for the Solar Engine attribution SDK, which can't be had here: it logs what it is given,
// under the tag "SolarEngine"; initialize answers 0 when it has an app key, and the distinct id is
// made once per install.
package com.reyun.solar.engine

import android.content.Context
import android.util.Log
import com.reyun.solar.engine.infos.SECustomEventModel
import com.reyun.solar.engine.infos.SELoginEventModel
import com.reyun.solar.engine.infos.SEOrderEventModel
import com.reyun.solar.engine.infos.SEPurchaseEventModel
import com.reyun.solar.engine.infos.SERegisterEventModel
import java.util.UUID
import org.json.JSONObject

class SolarEngineManager private constructor() {
    private lateinit var context: Context

    val presetProperties: JSONObject
        get() {
            val prefs = context.getSharedPreferences("solar_engine", Context.MODE_PRIVATE)
            val distinctId = prefs.getString("distinct_id", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("distinct_id", it).apply() }
            return JSONObject().put("_distinct_id", distinctId)
        }

    fun preInit(context: Context, appKey: String) {
        this.context = context.applicationContext
        log("preInit $appKey")
    }

    /**
     * The context is ignored and nothing is kept, because the value is only logged. In the real
     * SDK, super properties are attached to the events tracked after they are set.
     */
    fun setSuperProperties(context: Context, key: String, value: String) = log("superProperties $key=$value")

    fun initialize(context: Context, appKey: String, config: SolarEngineConfig, callback: OnInitializationCallback) {
        log("initialize $appKey debug=${config.debugModel} log=${config.logEnabled}")
        callback.onInitializationCompleted(if (appKey.isEmpty()) 1 else 0)
    }

    fun track(event: SECustomEventModel) = log("track $event")

    fun trackAppRegister(event: SERegisterEventModel) = log("register $event")

    fun trackAppLogin(event: SELoginEventModel) = log("login $event")

    fun trackOrder(event: SEOrderEventModel) = log("order $event")

    fun trackPurchase(event: SEPurchaseEventModel) = log("purchase $event")

    private fun log(text: String) {
        Log.i("SolarEngine", text)
    }

    companion object {
        private val instance = SolarEngineManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

fun interface OnInitializationCallback {
    fun onInitializationCompleted(code: Int)
}

interface OnAttributionListener {
    fun onAttributionSuccess(attribution: JSONObject)

    fun onAttributionFail(errorCode: Int)
}

class SolarEngineConfig private constructor(val debugModel: Boolean, val logEnabled: Boolean) {
    private var attributionListener: OnAttributionListener? = null

    /**
     * The listener is only stored and never called here, whereas the real SDK reports attribution
     * results through it.
     */
    fun setOnAttributionListener(listener: OnAttributionListener) {
        attributionListener = listener
    }

    class Builder {
        private var debugModel = false
        private var logEnabled = false

        fun isDebugModel(debug: Boolean) = apply { debugModel = debug }

        fun logEnabled() = apply { logEnabled = true }

        fun build() = SolarEngineConfig(debugModel, logEnabled)
    }
}
