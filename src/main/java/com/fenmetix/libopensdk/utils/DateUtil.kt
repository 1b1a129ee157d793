/*
 * Compares calendar days, not instants, in the device's time zone: a time at 23:59 today gives
 * true, and one at 00:00 tomorrow gives false.
 */
package com.fenmetix.libopensdk.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtil {

    /** Whether the time, in milliseconds, falls on today's date. */
    @JvmStatic
    fun isTodayExpire(expireTime: Long): Boolean {
        val day = SimpleDateFormat("yyyyMMdd", Locale.US)
        return day.format(Date(expireTime)) == day.format(Date())
    }
}
