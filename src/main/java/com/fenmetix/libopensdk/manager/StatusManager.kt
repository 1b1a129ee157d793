/*
 * Process-wide flags. isInitSuccess is written by getConfig, while isLogging and isPaying change
 * only through the lock and unlock methods. The login dialog's dismiss and CashierPaySDK.finish
 * release those two flags.
 */
package com.fenmetix.libopensdk.manager

object StatusManager {
    @JvmStatic
    var isInitSuccess = false

    @JvmStatic
    var isLogging = false
        private set

    @JvmStatic
    var isPaying = false
        private set

    @JvmStatic
    fun lockLoggingStatus() {
        isLogging = true
    }

    @JvmStatic
    fun unlockLoggingStatus() {
        isLogging = false
    }

    @JvmStatic
    fun lockPayingStatus() {
        isPaying = true
    }

    @JvmStatic
    fun unlockPayingStatus() {
        isPaying = false
    }
}
