/*
 * Defines three map focus modes, each pairing a stable lowercase key with a display label and a
 * one-line summary.
 */
package com.syriria.snaprack.android.ui

internal enum class MapFocus(
    val key: String,
    val label: String,
    val summary: String,
) {
    All("all", "All", "Review the full mapped footprint for the active company."),
    Attention("attention", "Attention", "Focus on locations with weak or non-live rack evidence."),
    Unmapped("unmapped", "Unmapped", "Review records that still need coordinates before they can land on the map."),
}
