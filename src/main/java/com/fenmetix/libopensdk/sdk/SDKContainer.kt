/*
 * Binds the phone login and cashier pay channels to the AUserSDK and APaySDK slots; the private
 * constructor makes init the only way to get one.
 */
package com.fenmetix.libopensdk.sdk

import com.fenmetix.libopensdk.asdk.APaySDK
import com.fenmetix.libopensdk.asdk.AUserSDK
import com.fenmetix.libopensdk.ui.UIManager
import com.fenmetix.libsupersdk.bus.BusProvider
import com.fenmetix.opensdk.pay.CashierPaySDK
import com.fenmetix.opensdk.phone.PhoneUserSDK

class SDKContainer private constructor(val userSDK: AUserSDK, val paySDK: APaySDK) {

    companion object {
        /** Creates the phone login and the cashier pay, and registers the UI's event subscribers. */
        @JvmStatic
        fun init(): SDKContainer {
            // UIManager is a single instance and the bus keeps a set, so calling init again
            // registers nothing twice.
            BusProvider.getInstance().register(UIManager.getInstance())
            return SDKContainer(PhoneUserSDK(), CashierPaySDK())
        }
    }
}
