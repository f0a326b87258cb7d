/*
 * Time ranges for the timeline, each with a key and label.
 */
package com.syriria.snaprack.android.ui

internal enum class TimelineWindow(val key: String, val label: String) {
    All("all", "All activity"),
    Day("24h", "24h"),
    Week("7d", "7d"),
    Month("30d", "30d")
}
