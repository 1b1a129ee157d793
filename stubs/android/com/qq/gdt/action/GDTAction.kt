// Stand-in for the GDT ad user-action SDK, which can't be had here: it only logs what it is given,
// under the tag "GDTAction".
package com.qq.gdt.action

import android.content.Context
import android.util.Log
import org.json.JSONObject

enum class ChannelType { CHANNEL_TENCENT }

object GDTAction {
    private const val TAG = "GDTAction"

    @JvmStatic
    fun init(context: Context, actionSetId: String, secretKey: String, channelType: ChannelType, channel: String) {
        Log.i(TAG, "init $actionSetId $secretKey $channelType $channel")
    }

    @JvmStatic
    @JvmOverloads
    fun logAction(actionType: String, extInfo: JSONObject? = null) {
        Log.i(TAG, "logAction $actionType ${extInfo ?: ""}".trim())
    }
}
