/*
 * Registers itself on the event bus when constructed on the main thread; its AppCreateEvent
 * handler does nothing.
 */
package com.fenmetix.supersdk.application

import android.os.Looper

import com.fenmetix.libsupersdk.appevent.AppCreateEvent
import com.fenmetix.libsupersdk.bus.BusProvider
import com.fenmetix.libsupersdk.bus.Subscribe

class GDTApplication {

    init {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            BusProvider.getInstance().register(this)
        }
    }

    @Subscribe
    fun create(event: AppCreateEvent) {

    }
}
