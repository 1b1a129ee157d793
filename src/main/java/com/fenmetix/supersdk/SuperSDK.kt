/*
 * Holds the game's plug-ins and turns each SDK call from the game into an event object posted on
 * the shared bus from BusProvider. onCreate must come first: it builds the plug-in list, gives the
 * activity to DataManager and AnalyticsTrackUtil, passes the app id on, and then posts the
 * app-create event before the create event. Every later call posts its own events, in the order
 * the game makes the calls.
 */
package com.fenmetix.supersdk

import android.app.Activity
import com.fenmetix.libopensdk.utils.AnalyticsTrackUtil
import com.fenmetix.libsupersdk.appevent.AppCreateEvent
import com.fenmetix.libsupersdk.bus.BusProvider
import com.fenmetix.libsupersdk.event.CreateEvent
import com.fenmetix.libsupersdk.event.InitEvent
import com.fenmetix.libsupersdk.event.InitSuccessEvent
import com.fenmetix.libsupersdk.event.PluginEvent
import com.fenmetix.libsupersdk.event.ResumeEvent
import com.fenmetix.libsupersdk.event.SubmitDataEvent
import com.fenmetix.libsupersdk.manager.DataManager
import com.fenmetix.supersdk.application.GDTApplication
import com.fenmetix.supersdk.plugin.AndGDT
import com.fenmetix.supersdk.plugin.AndSolarEngineSDK

/**
 * The start: a game calls these from its main thread, and they reach the plug-ins as events.
 */
object SuperSDK {
    private var plugins: List<Any>? = null

    /** From the game activity's onCreate: creates the plug-ins once and hands them the activity. */
    @JvmStatic
    fun onCreate(activity: Activity) {
        // The null check means a second onCreate, for example after the activity is recreated,
        // keeps the same plug-ins. The DataManager and analytics set-up and both events still run
        // every time.
        if (plugins == null) plugins = listOf(GDTApplication(), AndGDT(), AndSolarEngineSDK())
        DataManager.getInstance().init(activity)
        AnalyticsTrackUtil.init(activity)
        // This reads the app id only after DataManager has been given the activity, so it must
        // stay below DataManager.init.
        AnalyticsTrackUtil.setSuperAppId(DataManager.getInstance().appId)
        post(AppCreateEvent())
        post(CreateEvent(activity))
    }

    @JvmStatic
    fun init() {
        post(InitEvent())
        // The success event is posted straight after the init event, in the same call, whatever
        // the plug-ins make of the init event.
        post(InitSuccessEvent())
    }

    @JvmStatic
    fun onResume() = post(ResumeEvent())

    /** Game data such as a created role ("ext" CreateRole) or a payment ("ext" Pay). */
    @JvmStatic
    fun submitData(data: Map<String, String>) = post(SubmitDataEvent(data))

    /** A tracking call: TrackPluginStart with TD_DistinctId, or TrackPluginSubmit with event_key. */
    @JvmStatic
    fun track(type: String, params: Map<String, String>) = post(PluginEvent(type, params))

    private fun post(event: Any) = BusProvider.getInstance().post(event)
}
