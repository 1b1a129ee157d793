/*
 * Result codes passed as the first argument of OpenSDKPayCallback.onPayResult.
 */
package com.fenmetix.libopensdk.constant

enum class OpenSDKPayAction(@JvmField val actionCode: Int) {
    PAY_SUCCESS(1), PAY_FAIL(2)
}
