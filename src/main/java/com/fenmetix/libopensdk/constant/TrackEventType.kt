/*
 * StatisticsManager passes LOGIN_SUCCESS to AnalyticsTrackUtil.reportLogin after a login.
 */
package com.fenmetix.libopensdk.constant

/** The steps that are reported to the log service, with their report numbers. */
enum class TrackEventType(val eventNo: Int) {
    LOGIN_SUCCESS(1)
}
