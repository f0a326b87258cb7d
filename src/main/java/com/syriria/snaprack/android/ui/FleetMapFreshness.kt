/*
 * How current a marker's position is, each with display text.
 */
package com.syriria.snaprack.android.ui

enum class FleetMapFreshness(val label: String) {
    Live("Live"),
    Recent("Recent"),
    Stale("Stale"),
    Unlocated("Unlocated");
}
