/*
 * A login channel with one entry point; its results go out through OpenSDKInst, not return values.
 */
package com.fenmetix.libopensdk.asdk

import android.app.Activity

interface AUserSDK {
    /** Opens the login on the game's activity. */
    fun init(activity: Activity)
}
