/*
 * One shared instance turns each report into a bus PluginEvent of type TrackPluginSubmit, carrying
 * name as event_key and value as event_value; delivery is synchronous through BusProvider.post.
 */
package com.fenmetix.libopensdk.manager

import com.fenmetix.libsupersdk.bus.BusProvider
import com.fenmetix.libsupersdk.event.PluginEvent

class AnalyticsManager private constructor() {

    /** Hands the event to the tracking plug-ins. */
    fun reportEvent(name: String, value: String) {
        BusProvider.getInstance().post(PluginEvent("TrackPluginSubmit", mapOf("event_key" to name, "event_value" to value)))
    }

    companion object {
        private val instance = AnalyticsManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
