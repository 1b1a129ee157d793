/*
 * Gives the app's label from its manifest as plain text.
 */
package com.fenmetix.library.permission.utils

import android.content.Context

object PermissionUtils {
    fun getAppName(context: Context): String = context.applicationInfo.loadLabel(context.packageManager).toString()
}
