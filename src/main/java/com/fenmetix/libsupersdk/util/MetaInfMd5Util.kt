/*
 * Entries are taken in the zip's own order and each CRC is appended in decimal, so changing the
 * content of any META-INF file changes the hash.
 */
package com.fenmetix.libsupersdk.util

import android.content.Context
import java.io.IOException
import java.util.zip.ZipFile

object MetaInfMd5Util {

    /** MD5 of the names and CRCs of the APK's META-INF entries, or "" when the APK can't be read. */
    @JvmStatic
    fun getMetaInfoMd5(context: Context): String = try {
        ZipFile(context.packageCodePath).use { zip ->
            EncryptUtil.md5(zip.entries().asSequence().filter { it.name.startsWith("META-INF/") }.joinToString("") { it.name + it.crc })
        }
    } catch (e: IOException) {
        ""
    }
}
