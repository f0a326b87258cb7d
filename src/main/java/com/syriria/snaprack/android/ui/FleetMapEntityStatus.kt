/*
 * Health states for a map marker, each carrying its display text.
 */
package com.syriria.snaprack.android.ui

enum class FleetMapEntityStatus(val label: String) {
    Stable("Stable"),
    Attention("Needs attention"),
    Offline("Offline"),
    Unmapped("Unmapped");
}
