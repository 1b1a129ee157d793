/*
 * One shared instance keeps its subscribers for the life of the process, in registration order.
 */
package com.fenmetix.libsupersdk.bus

/**
 * The plug-ins' event bus: post calls, synchronously, every registered object's @Subscribe method
 * whose one parameter accepts the event.
 */
class BusProvider private constructor() {
    private val subscribers = LinkedHashSet<Any>()

    fun register(subscriber: Any) {
        // A set, so registering the same object twice has no effect.
        subscribers.add(subscriber)
    }

    fun post(event: Any) {
        // Iterates a copy, so a subscriber may register others during dispatch; an exception from
        // a subscriber stops the remaining ones.
        for (subscriber in subscribers.toList()) {
            subscriber.javaClass.methods
                .filter { it.isAnnotationPresent(Subscribe::class.java) && it.parameterTypes.size == 1 && it.parameterTypes[0].isInstance(event) }
                .forEach { it.invoke(subscriber, event) }
        }
    }

    companion object {
        private val instance = BusProvider()

        @JvmStatic
        fun getInstance() = instance
    }
}
