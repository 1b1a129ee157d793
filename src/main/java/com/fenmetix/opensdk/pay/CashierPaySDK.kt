/*
 * init must run before pay, since activity is lateinit and pay's pages open on it. Each pay goes
 * through order/create, the cashier page and order/query, and every path ends in finish.
 */
package com.fenmetix.opensdk.pay

import android.app.Activity
import com.fenmetix.libopensdk.asdk.APaySDK
import com.fenmetix.libopensdk.common.OpenSDKConfigUtil
import com.fenmetix.libopensdk.constant.OpenSDKPayAction
import com.fenmetix.libopensdk.manager.StatusManager
import com.fenmetix.libopensdk.model.OpenSDKOrderInfo
import com.fenmetix.libopensdk.model.OpenSDKPayInfo
import com.fenmetix.libopensdk.ui.UIManager
import com.fenmetix.opensdk.OpenSDKInst

/**
 * Pays through the server's cashier: creates the order, shows the cashier page, and once the page is
 * closed asks the server whether the order is paid.
 */
class CashierPaySDK : APaySDK {
    private lateinit var activity: Activity

    override fun init(activity: Activity) {
        this.activity = activity
    }

    override fun pay(orderInfo: OpenSDKOrderInfo) {
        val form = mapOf(
            "userId" to OpenSDKInst.instance().userInfo.userId, "cpOrderId" to orderInfo.cpOrderId,
            "productName" to orderInfo.productName, "amount" to orderInfo.amount
        )
        OpenSDKConfigUtil.request("order/create", form) { data, msg ->
            if (data == null) {
                // A failed create reports PAY_FAIL with the server's message and shows no page.
                finish(OpenSDKPayAction.PAY_FAIL, null, msg)
                return@request
            }
            // A success answer must hold orderId and cashierUrl, else getString throws.
            val orderId = data.getString("orderId")
            val dialog = UIManager.getInstance().pageDialog(activity, data.getString("cashierUrl"))
            // The listener runs however the page closes, so the server's query, not the page,
            // decides the outcome.
            dialog.setOnDismissListener { checkPaid(orderId, orderInfo.amount) }
            dialog.show()
        }
    }

    private fun checkPaid(orderId: String, amount: String) {
        // A missing paid field reads as false and reports "unpaid"; a failed query passes on the
        // request's message.
        OpenSDKConfigUtil.request("order/query", mapOf("orderId" to orderId)) { data, msg ->
            if (data?.optBoolean("paid") == true) finish(OpenSDKPayAction.PAY_SUCCESS, OpenSDKPayInfo(orderId, amount), "")
            else finish(OpenSDKPayAction.PAY_FAIL, null, if (data == null) msg else "unpaid")
        }
    }

    private fun finish(action: OpenSDKPayAction, payInfo: OpenSDKPayInfo?, msg: String) {
        // The paying flag is released before the game hears the result.
        StatusManager.unlockPayingStatus()
        OpenSDKInst.instance().payCallback.onPayResult(action.actionCode, payInfo, msg)
    }
}
