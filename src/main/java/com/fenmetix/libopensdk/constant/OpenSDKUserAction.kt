/*
 * Codes reported by the init and login callbacks; INIT_SUCCESS and INIT_FAIL come from getConfig.
 */
package com.fenmetix.libopensdk.constant

enum class OpenSDKUserAction(@JvmField val actionCode: Int) {
    INIT_SUCCESS(1), INIT_FAIL(2), LOGIN_SUCCESS(3), LOGIN_FAIL(4), LOGIN_CANCEL(5), LOGOUT_SUCCESS(6)
}
