/*
 * Reads the device locale as text and pushes a chosen locale into a context's resources. A locale
 * with no country gives text ending in the underscore, such as "en_".
 */
package com.fenmetix.libopensdk.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleUtil {

    /** The device's locale as "ll_CC". */
    @JvmStatic
    fun getDefaultLocale(): String = Locale.getDefault().let { "${it.language}_${it.country}" }

    @JvmStatic
    @Suppress("DEPRECATION")
    fun updateResources(context: Context, locale: Locale) {
        // Works on a copy and then applies it, so only this context's resources change.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
    }
}
