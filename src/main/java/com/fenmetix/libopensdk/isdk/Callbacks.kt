/*
 * Single-method interfaces through which results reach the game. The code values are the
 * actionCode numbers of OpenSDKUserAction and OpenSDKPayAction, and the info objects are null on
 * failure.
 */
package com.fenmetix.libopensdk.isdk

import com.fenmetix.libopensdk.model.CouponInfo
import com.fenmetix.libopensdk.model.OpenSDKPayInfo
import com.fenmetix.libopensdk.model.OpenSDKUserInfo

fun interface OpenSDKInitCallback {
    /**
     * msg is empty on success and holds the server or network message on failure.
     */
    fun onInitResult(code: Int, msg: String)
}

fun interface OpenSDKLoginCallback {
    fun onLoginResult(code: Int, userInfo: OpenSDKUserInfo?, msg: String)
}

fun interface OpenSDKPayCallback {
    fun onPayResult(code: Int, payInfo: OpenSDKPayInfo?, msg: String)
}

fun interface ILoginListener {
    fun onLoginResult(code: Int, userInfo: OpenSDKUserInfo?, msg: String)
}

fun interface IPayListener {
    fun onPayResult(code: Int, payInfo: OpenSDKPayInfo?, msg: String)
}

fun interface OpenSDKCouponCallback {
    /**
     * data.isOk is false only when the coupon request failed.
     */
    fun onCouponResult(data: CouponInfo)
}

fun interface ICouponCallback {
    fun onCouponGet(has: Boolean)
}

fun interface IAvailableCouponCallback {
    fun onCouponGet(has: Boolean)
}

fun interface IWXOpenidCallback {
    /** The logged-in user's openid for this app, or null with the server's message. */
    fun onOpenidResult(openid: String?, msg: String)
}

interface OpenSDKCallback {
    fun interface Callback {
        /** The real-name check's result. */
        fun onResult(success: Boolean, msg: String)
    }
}
