/*
 * Map view filters, each pairing a lowercase key with its display text.
 */
package com.syriria.snaprack.android.ui

enum class FleetMapFilter(val key: String, val label: String) {
    All("all", "All"),
    Drivers("drivers", "Drivers"),
    Locations("locations", "Places"),
    Attention("attention", "Attention");
}
