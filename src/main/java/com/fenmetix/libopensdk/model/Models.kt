/*
 * Plain value holders filled from server answers or by the game.
 */
package com.fenmetix.libopensdk.model

/** The server's config. */
class ConfigInfo(val oneKeySwitch: String, val oneKeyRate: String)

/**
 * Milliseconds since the epoch, the unit DateUtil.isTodayExpire reads.
 */
class CouponModel(val expireTime: Long)

class CouponInfo(val isOk: Boolean, val couponModels: List<CouponModel>)

/**
 * PhoneUserSDK fills nickName with the phone number.
 */
class OpenSDKUserInfo(val userId: String, val nickName: String, val oauthType: String, val token: String)

class User(val userId: String, val phone: String)

/** What the game sells: its own order id, the product's name and the amount in yuan. */
class OpenSDKOrderInfo(val cpOrderId: String, val productName: String, val amount: String)

class OpenSDKPayInfo(val orderId: String, val amount: String)
