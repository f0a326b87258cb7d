/*
 * Lists five live-location share states, each carrying the text shown for it.
 */
package com.syriria.snaprack.android.ui

internal enum class MapShareState(val label: String) {
    Starting("Starting live share"),
    Sharing("Live GPS on"),
    Blocked("Confirmed stop only"),
    Error("Share error"),
    Unsupported("No device GPS"),
}
