/*
 * Signs with lowercase hex MD5: {b: "2", a: "1"} with secret "s" hashes "a=1&b=2s", and null data
 * hashes the secret alone.
 */
package com.fenmetix.libsupersdk.util

import java.security.MessageDigest

object EncryptUtil {

    /** MD5 of the data's key=value pairs, sorted by key and joined with '&', followed by the secret. */
    @JvmStatic
    fun generateSign(data: Map<String, String>?, secret: String): String =
        md5(data.orEmpty().toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" } + secret)

    internal fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
