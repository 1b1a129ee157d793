/*
 * Each value is read from preferences first and made only when absent. The id therefore stays
 * fixed until the app's data is cleared or another tag is used.
 */
package com.fenmetix.libopensdk.utils

import android.content.Context
import android.os.Build
import java.util.UUID

/**
 * The device's info, kept in the preferences named by tag: an id made once per install, and the model.
 */
object OpenSDKUtil {

    @JvmStatic
    fun getDeviceInfo(context: Context, tag: String): MutableMap<String, String> =
        hashMapOf("device_id" to getDeviceId(context, tag), "device_model" to getDeviceModel(context, tag))

    @JvmStatic
    fun getDeviceId(context: Context, tag: String) = kept(context, tag, "device_id") { UUID.randomUUID().toString() }

    @JvmStatic
    fun getDeviceModel(context: Context, tag: String) = kept(context, tag, "device_model") { Build.MODEL }

    private fun kept(context: Context, tag: String, key: String, make: () -> String): String {
        val prefs = context.getSharedPreferences(tag, Context.MODE_PRIVATE)
        // apply writes in the background, but the in-memory preferences update at once, so a
        // second call finds the stored value.
        return prefs.getString(key, null) ?: make().also { prefs.edit().putString(key, it).apply() }
    }
}
