/*
 * A pay channel that needs init with an activity before pay handles an order.
 */
package com.fenmetix.libopensdk.asdk

import android.app.Activity
import com.fenmetix.libopensdk.model.OpenSDKOrderInfo

interface APaySDK {
    fun init(activity: Activity)

    fun pay(orderInfo: OpenSDKOrderInfo)
}
