/*
 * Fixed ARGB color ints for fleet map states and pin outlines.
 */
package com.syriria.snaprack.android.ui

object FleetVisualTokens {
    /**
     * toInt() turns the Long hex literal into an ARGB Int.
     */
    val liveGps = 0xFF38BDF8.toInt()
    val confirmedStop = 0xFF10B981.toInt()
    val locationStable = 0xFF22C55E.toInt()
    val attention = 0xFFF97316.toInt()
    val unlocated = 0xFF64748B.toInt()
    val unmapped = 0xFF475569.toInt()
    val pinStroke = 0xFFFFFFFF.toInt()
}
