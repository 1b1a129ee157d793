/*
 * A one-shot builder from prepare. permission and explain set the list and the dialog text, then
 * request decides what to ask, waits for the activity's next resume and reports through answer.
 * Permissions recorded by ignorePermissionRequest are skipped by later requests. They still count
 * as denied, since answer checks the whole list.
 */
package com.fenmetix.library.permission

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * Shows an explanation, asks Android for the permissions that are neither granted nor ignored, and
 * calls back with the result once the activity is back from Android's request.
 */
class PermissionHandle private constructor() {
    private var permissions = emptyList<String>()
    private var title = ""
    private var message = ""

    /**
     * Replaces any earlier list instead of adding to it.
     */
    fun permission(vararg permissions: String) = apply { this.permissions = permissions.toList() }

    fun explain(title: String, message: String) = apply {
        this.title = title
        this.message = message
    }

    fun request(activity: Activity, callback: (Boolean, List<String>, List<String>) -> Unit) {
        val ignored = ignored(activity)
        // Only permissions that are neither granted nor marked ignored are asked.
        val asked = permissions.filter { !granted(activity, it) && it !in ignored }
        // Nothing to ask means no dialog and an immediate answer.
        if (asked.isEmpty()) {
            answer(activity, callback)
            return
        }
        // The dialog can't be cancelled, so the request goes ahead only through OK.
        AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                activity.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                    override fun onActivityResumed(resumed: Activity) {
                        // Resumes of other activities are ignored.
                        if (resumed !== activity) return
                        // The listener is unregistered first, so the answer is given only once.
                        activity.application.unregisterActivityLifecycleCallbacks(this)
                        answer(activity, callback)
                    }

                    override fun onActivityCreated(created: Activity, state: Bundle?) = Unit
                    override fun onActivityStarted(started: Activity) = Unit
                    override fun onActivityPaused(paused: Activity) = Unit
                    override fun onActivityStopped(stopped: Activity) = Unit
                    override fun onActivitySaveInstanceState(saved: Activity, state: Bundle) = Unit
                    override fun onActivityDestroyed(destroyed: Activity) = Unit
                })
                // The resume listener is registered before this call, so the resume after
                // Android's dialog closes triggers the answer.
                activity.requestPermissions(asked.toTypedArray(), REQUEST_CODE)
            }.show()
    }

    private fun answer(activity: Activity, callback: (Boolean, List<String>, List<String>) -> Unit) {
        // Checks every permission again, not just the asked ones: with A granted, B ignored and C
        // denied, the callback gets false, [A] and [B, C].
        val (grantedList, deniedList) = permissions.partition { granted(activity, it) }
        callback(deniedList.isEmpty(), grantedList, deniedList)
    }

    companion object {
        private const val REQUEST_CODE = 0x5053
        private const val PREFS = "permission_handle"
        private const val IGNORED = "ignored"

        fun prepare() = PermissionHandle()

        /** Marks the permissions so that later requests don't ask for them again. */
        fun ignorePermissionRequest(activity: Activity, vararg permissions: String) {
            // Stores a new union set rather than changing the one preferences returned.
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putStringSet(IGNORED, ignored(activity) + permissions).apply()
        }

        private fun ignored(context: Context): Set<String> =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(IGNORED, null) ?: emptySet()

        private fun granted(context: Context, permission: String) =
            context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }
}
