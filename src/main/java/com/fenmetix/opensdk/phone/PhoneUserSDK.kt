/*
 * Each init builds a new dialog, while countDown is a field that outlives it, so a wait started in
 * one dialog carries into the next. Any close of the dialog calls countDown.cancel(false) and
 * releases the logging flag, and a cancel also reports loginCancel.
 */
package com.fenmetix.opensdk.phone

import android.app.Activity
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import com.fenmetix.libopensdk.asdk.AUserSDK
import com.fenmetix.libopensdk.common.OpenSDKConfigUtil
import com.fenmetix.libopensdk.manager.DataManager
import com.fenmetix.libopensdk.manager.StatusManager
import com.fenmetix.libopensdk.model.OpenSDKUserInfo
import com.fenmetix.libopensdk.model.User
import com.fenmetix.libopensdk.ui.UIManager
import com.fenmetix.opensdk.OpenSDKInst
import com.fenmetix.opensdk.phone.ui.CountTimeDownUtil

/**
 * Phone-number login: the server sends an SMS code to the phone, and the code logs the user in.
 */
class PhoneUserSDK : AUserSDK {
    private val countDown = CountTimeDownUtil()

    override fun init(activity: Activity) {
        val ui = UIManager.getInstance()
        val phone = EditText(activity).apply { hint = "手机号"; inputType = InputType.TYPE_CLASS_PHONE }
        val getCode = Button(activity).apply { text = GET_CODE }
        val code = EditText(activity).apply { hint = "验证码"; inputType = InputType.TYPE_CLASS_NUMBER }
        val login = Button(activity).apply { text = "登录" }
        val dialog = ui.dialog(activity, phone, getCode, code, login)
        // Only back or an outside touch cancels the dialog; the dismiss after a login does not
        // count as a cancel.
        dialog.setOnCancelListener { OpenSDKInst.instance().loginCancel() }
        dialog.setOnDismissListener {
            countDown.cancel(false)
            StatusManager.unlockLoggingStatus()
        }
        // Set again on every init so ticks update this dialog's button, not an earlier one's.
        countDown.setOnCountDownListener(object : CountTimeDownUtil.OnCountDownListener {
            override fun onTick(time: Long) {
                getCode.isEnabled = false
                getCode.text = "${time}s"
            }

            override fun onFinish() {
                getCode.isEnabled = true
                getCode.text = GET_CODE
            }
        })
        // Picks up a countdown left running by an earlier dialog.
        if (countDown.isCounting) countDown.continueCount()
        getCode.setOnClickListener {
            if (phone.text.isBlank()) {
                ui.toast("请输入手机号")
                return@setOnClickListener
            }
            // Only a successful send starts the 60,000 ms wait; a failure keeps the button enabled
            // and shows the message.
            OpenSDKConfigUtil.request("sms/send", mapOf("phone" to phone.text.toString())) { data, msg ->
                if (data != null) countDown.start(RESEND_WAIT_MILLIS) else ui.toast(msg)
            }
        }
        login.setOnClickListener {
            if (phone.text.isBlank() || code.text.isBlank()) {
                ui.toast("请输入手机号和验证码")
                return@setOnClickListener
            }
            OpenSDKConfigUtil.request("user/login", mapOf("phone" to phone.text.toString(), "code" to code.text.toString())) { data, msg ->
                if (data == null) {
                    // The dialog stays open so the user can try again.
                    OpenSDKInst.instance().loginFail(msg)
                    return@request
                }
                // The answer must hold userId, phone and token, else getString throws.
                val userId = data.getString("userId")
                // The phone number doubles as the nickname.
                DataManager.getInstance().recentLoginAccount = OpenSDKUserInfo(userId, data.getString("phone"), OAUTH_TYPE, data.getString("token"))
                OpenSDKInst.instance().user = User(userId, data.getString("phone"))
                OpenSDKInst.instance().oauthType = OAUTH_TYPE
                // Closes the window before loginSuccess runs; the dismiss listener then releases
                // the logging flag.
                dialog.dismiss()
                OpenSDKInst.instance().loginSuccess()
            }
        }
        dialog.show()
    }

    private companion object {
        const val GET_CODE = "获取验证码"
        const val OAUTH_TYPE = "PHONE"
        const val RESEND_WAIT_MILLIS = 60_000L
    }
}
