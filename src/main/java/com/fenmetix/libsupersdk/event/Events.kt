/*
 * Bus event types; PluginEvent names its action by type, such as TrackPluginSubmit.
 */
package com.fenmetix.libsupersdk.event

import android.content.Context

class CreateEvent(val context: Context)

class InitEvent

class InitSuccessEvent

class ResumeEvent

class PluginEvent(val type: String, val params: Map<String, String>)
