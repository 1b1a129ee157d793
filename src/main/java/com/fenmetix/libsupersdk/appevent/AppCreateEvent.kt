/*
 * A marker with no data; a subscriber matches it by type alone.
 */
package com.fenmetix.libsupersdk.appevent

class AppCreateEvent
