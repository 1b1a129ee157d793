/*
 * One shared holder: PhoneUserSDK sets the last logged-in account, which StatisticsManager reads,
 * and getConfig replaces the empty config.
 */
package com.fenmetix.libopensdk.manager

import com.fenmetix.libopensdk.model.ConfigInfo
import com.fenmetix.libopensdk.model.OpenSDKUserInfo

class DataManager private constructor() {
    var recentLoginAccount: OpenSDKUserInfo? = null
    var configInfo = ConfigInfo("", "")

    companion object {
        private val instance = DataManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
