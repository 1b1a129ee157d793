// Stand-ins for the Solar Engine SDK's event models: they carry what the plug-in gives them.
package com.reyun.solar.engine.infos

import org.json.JSONObject

data class SECustomEventModel(val eventName: String, val properties: JSONObject, val attributes: JSONObject)

data class SERegisterEventModel(val type: String, val status: String, val attributes: JSONObject)

data class SELoginEventModel(val type: String, val status: String, val attributes: JSONObject)

data class SEOrderEventModel(
    val orderId: String, val amount: Double, val currency: String, val payType: String, val status: String, val attributes: JSONObject
)

data class SEPurchaseEventModel(
    val orderId: String, val amount: Double, val currency: String, val payType: String, val productId: String,
    val productName: String, val productCount: Int, val status: Int, val failReason: String, val attributes: JSONObject
)
