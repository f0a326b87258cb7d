/*
 * Compact per-driver record holding label, role, freshness, status and last update, without
 * coordinates or sales figures.
 */
package com.syriria.snaprack.android.ui

import java.util.Date

data class FleetMapLocationDriverSummary(
    val userId: String,
    val label: String,
    val role: String,
    val freshness: FleetMapFreshness,
    val status: FleetMapEntityStatus,
    val locationName: String?,
    val updatedAt: Date?
)
