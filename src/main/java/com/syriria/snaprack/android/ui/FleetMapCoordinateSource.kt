/*
 * Names where a map coordinate came from, each with a display label.
 */
package com.syriria.snaprack.android.ui

enum class FleetMapCoordinateSource(val label: String) {
    Live("Live GPS"),
    ConfirmedStop("Confirmed stop"),
    StaticLocation("Static location"),
    Unknown("Unknown")
}
