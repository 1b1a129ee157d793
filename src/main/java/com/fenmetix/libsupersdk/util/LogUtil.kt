/*
 * Logs under SuperSDK. d is silent until setDebugMode(true), while e always writes.
 */
package com.fenmetix.libsupersdk.util

import android.util.Log

object LogUtil {
    private const val TAG = "SuperSDK"
    private var debugMode = false

    @JvmStatic
    fun setDebugMode(debug: Boolean) {
        debugMode = debug
    }

    @JvmStatic
    fun d(msg: String) {
        if (debugMode) Log.d(TAG, msg)
    }

    @JvmStatic
    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
