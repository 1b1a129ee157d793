/*
 * Times a login from setBeginLoginTimestamp to loginSuccessStatistics, then reports its success
 * with the user id.
 */
package com.fenmetix.libopensdk.manager

import com.fenmetix.libopensdk.constant.TrackEventType
import com.fenmetix.libopensdk.utils.AnalyticsTrackUtil
import com.fenmetix.libsupersdk.util.LogUtil

class StatisticsManager private constructor() {
    private var beginLoginTimestamp = 0L

    fun setBeginLoginTimestamp() {
        beginLoginTimestamp = System.currentTimeMillis()
    }

    /** Reports the finished login, as the logged-in user, to the log service. */
    fun loginSuccessStatistics() {
        // The time is written only in debug mode. If setBeginLoginTimestamp was never called the
        // start is 0, so the figure is the full epoch time.
        LogUtil.d("登录耗时 ${System.currentTimeMillis() - beginLoginTimestamp} ms")
        // With no account yet, the id is empty.
        AnalyticsTrackUtil.setSuperUId(DataManager.getInstance().recentLoginAccount?.userId ?: "")
        AnalyticsTrackUtil.reportLogin(TrackEventType.LOGIN_SUCCESS)
    }

    companion object {
        private val instance = StatisticsManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
