/*
 * Shared helpers that let the Robolectric tests run the main looper, poll for asynchronous
 * results, read the log lines for one tag and find typed views in a dialog's view tree.
 */
package com.fenmetix

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds, as the server's answers arrive. */
fun await(condition: () -> Boolean) {
    // Tries at most 400 rounds with 25 ms sleeps, about ten seconds of waiting, before the test
    // fails.
    repeat(400) {
        idle()
        if (condition()) return
        Thread.sleep(25)
    }
    fail("timed out")
}

fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

/** The views of this type in the tree, in layout order. */
fun <T : View> View.views(type: Class<T>): List<T> =
    (if (type.isInstance(this)) listOf(type.cast(this)) else emptyList()) +
        ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).views(type) } } ?: emptyList())
