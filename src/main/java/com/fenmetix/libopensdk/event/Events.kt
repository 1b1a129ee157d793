/*
 * Carriers posted on the bus and handled by UIManager. The two data maps become a page's query,
 * RealNameEvent opens the ID dialog, and WXOpenidEvent just triggers the openid request.
 */
package com.fenmetix.libopensdk.event

import android.app.Activity

class UserCenterEvent {
    val data = HashMap<String, String>()

    fun setData(key: String, value: String) {
        data[key] = value
    }
}

class OpenWalletEvent {
    val data = HashMap<String, String>()

    fun setData(key: String, value: String) {
        data[key] = value
    }
}

class RealNameEvent {
    @JvmField
    var force = false
    var context: Activity? = null
}

class WXOpenidEvent
