package com.fenmetix.libsupersdk.bus

/**
 * Marks a method with one parameter that BusProvider calls for every posted event of that type.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Subscribe
