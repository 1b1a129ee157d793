/*
 * Holds the manifest meta-data key names that AndSolarEngineSDK reads for the app key and the
 * debug flag.
 */
package com.fenmetix.supersdk.config

object AndSolarEngineConfig {

    // 以下参数由热力引擎提供 请在AndroidManifest.xml中填入其对应的参数
    const val TRACK_APP_KEY = "SOLAR_TRACK_APP_KEY" //appKey

    // (可选)对应AndroidManifest.xml中的<meta-data>中进行配置
    const val TRACK_DEBUG_MODE = "SOLAR_TRACK_DEBUG_MODE" // 是否打开热力引擎调试模式
}
