/*
 * Three location statuses, each carrying the text shown as its label.
 */
package com.syriria.snaprack.android.ui

internal enum class FleetLocationStatus(val label: String) {
    Stable("Stable"),
    Attention("Needs attention"),
    Unmapped("Unmapped")
}
