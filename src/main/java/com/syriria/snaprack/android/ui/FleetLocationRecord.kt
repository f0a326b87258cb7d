/*
 * Joins a location with its status, plus a latest rack snapshot and an active driver summary,
 * either of which may be null.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.DriverActivitySummary
import com.syriria.snaprack.android.data.Location
import com.syriria.snaprack.android.data.RackSnapshot

internal data class FleetLocationRecord(
    val source: Location,
    val status: FleetLocationStatus,
    val latestSnapshot: RackSnapshot?,
    val activeDriver: DriverActivitySummary?
)
