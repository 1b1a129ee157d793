/*
 * Reads app facts from the package manager and resources, giving "" instead of failing when a
 * value is missing.
 */
package com.fenmetix.libsupersdk.util

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest

object AndroidUtil {

    /** The manifest's <meta-data> value under name as text, or "" when there is none. */
    @JvmStatic
    fun getAppMetaData(context: Context, name: String): String {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // metaData is null when the manifest has no meta-data; a numeric value such as 42 comes
        // back as "42".
        return info.metaData?.get(name)?.toString() ?: ""
    }

    /** The string resource with this name, or "" when there is none. */
    @JvmStatic
    fun getStringResource(context: Context, name: String): String {
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        // getIdentifier returns 0 for an unknown name.
        return if (id == 0) "" else context.getString(id)
    }

    @JvmStatic
    fun getPackageName(context: Context): String = context.packageName

    /** SHA-1 of the app's signing certificate as colon-separated hex, or "" when the package has none. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getCertificateSHA1Fingerprint(context: Context): String {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val cert = info.signatures?.firstOrNull() ?: return ""
        // Only the first signature is hashed. Its 20 bytes, as two uppercase hex digits each
        // joined by 19 colons, give 59 characters.
        return MessageDigest.getInstance("SHA1").digest(cert.toByteArray()).joinToString(":") { "%02X".format(it) }
    }
}
