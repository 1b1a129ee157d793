/*
 * One shared map. Text and objects share keys, so either setter replaces whatever a key held
 * before.
 */
package com.fenmetix.libsupersdk.util

/**
 * One in-process key store that the plug-ins share.
 */
class DataHelper private constructor() {
    private val values = HashMap<String, Any>()

    /** The text kept under key, or "" when there is none. */
    fun getDataByKey(key: String): String = values[key] as? String ?: ""

    fun setKeyData(key: String, value: String) {
        values[key] = value
    }

    fun setKeyObj(key: String, value: Any) {
        values[key] = value
    }

    /**
     * Returns the raw value, text included, or null for a missing key.
     */
    fun getObj(key: String): Any? = values[key]

    companion object {
        private val instance = DataHelper()

        @JvmStatic
        fun instance() = instance
    }
}
