/*
 * Every field starts null, and time at 0, until whoever builds the request fills an instance of a
 * subclass.
 */
package com.fenmetix.libsupersdk.model

/**
 * A signed request: its data, the common device and app values, and the app's ids.
 */
abstract class AReqData {
    var data: Map<String, String>? = null
    var common: Map<String, Any>? = null
    var appId: String? = null
    var appChannelId: String? = null
    var sign: String? = null
    var extra: Map<String, String>? = null
    var time: Long = 0
}
