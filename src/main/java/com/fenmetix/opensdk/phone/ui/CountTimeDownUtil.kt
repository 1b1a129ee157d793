/*
 * Runs a one-second countdown toward an absolute end time stored under KEY_TIME in DataHelper. The
 * remaining time is always recomputed from that stored value, not held by the timer. start stores
 * the end time and builds a fresh CountDownTimer, and continueCount rebuilds one from whatever end
 * time is already stored. cancel stops the timer and can clear the stored time. isCounting
 * compares the stored end with the clock, and the listener receives the whole seconds left and a
 * finish call.
 */
package com.fenmetix.opensdk.phone.ui

import android.os.CountDownTimer

import com.fenmetix.libsupersdk.util.DataHelper

/**
 *  描述：倒计时
 */
class CountTimeDownUtil {
    private var mTotalTimeMills: Long = 0 //倒计时结束时间点
    private var mListener: OnCountDownListener? = null
    private var mCountDownTimer: CountDownTimer? = null

    /**
     * Any previous timer is cancelled first so two timers never tick into the same listener. The
     * duration is read from countTimeMills once, when the timer is built.
     */
    private fun initCountDownTime() {
        mCountDownTimer?.cancel()
        mCountDownTimer = object : CountDownTimer(countTimeMills, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if (mListener != null) {
                    // Integer division truncates, so 4999 ms left is reported as 4.
                    mListener!!.onTick(millisUntilFinished / 1000)
                }
            }

            override fun onFinish() {
                if (mListener != null) {
                    mListener!!.onFinish()
                }
            }
        }
    }

    /**
     * 倒计时开始
     */
    fun start(totalTimeMills: Long) {
        // Turns a duration into an end timestamp: 60000 started at clock time T stores T + 60000.
        mTotalTimeMills = totalTimeMills + System.currentTimeMillis()
        DataHelper.instance().setKeyObj(KEY_TIME, mTotalTimeMills)

        initCountDownTime()
        mCountDownTimer?.start()
    }

    /**
     * 继续剩下的倒计时
     */
    fun continueCount() {
        // If the stored end has passed or was reset to 0, the timer is built with a zero or
        // negative duration.
        initCountDownTime()
        mCountDownTimer?.start()
    }

    /**
     * 倒计时取消
     */
    fun cancel(isResetTime: Boolean) {
        if (isResetTime) {
            // Storing 0L makes isCounting false and countTimeMills negative from then on.
            DataHelper.instance().setKeyObj(KEY_TIME, 0L)
        }

        if (mCountDownTimer != null) {
            mCountDownTimer!!.cancel()
        }
        mCountDownTimer = null
    }

    /**
     * 倒计时剩余毫秒数
     */
    private val countTimeMills: Long
        get() {
            // Refreshes the field from the store, using 0 when the key is missing, so the field
            // only caches the stored end.
            mTotalTimeMills = DataHelper.instance()
                .getObj(KEY_TIME) as Long?
                    ?: 0
            return mTotalTimeMills - System.currentTimeMillis()
        }

    /**
     * 判断是否正在倒计时,true正在倒计时
     */
    val isCounting: Boolean
        get() {
            mTotalTimeMills = DataHelper.instance()
                .getObj(KEY_TIME) as Long?
                    ?: 0
            // Strict comparison, so the countdown counts as over at exactly the end time.
            return System.currentTimeMillis() < mTotalTimeMills
        }

    fun setOnCountDownListener(listener: OnCountDownListener?) {
        mListener = listener
    }

    interface OnCountDownListener {
        fun onTick(time: Long)

        fun onFinish()
    }

    companion object {
        private const val KEY_TIME = "TotalTimeMills"

        /**
         * 用于释放倒计时
         */
        fun release() {
            // Same reset as cancel(true), but any running timer instance is left ticking.
            DataHelper.instance().setKeyObj(KEY_TIME, 0L)
        }
    }
}
