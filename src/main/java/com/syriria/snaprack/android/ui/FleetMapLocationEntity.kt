/*
 * Models one location as a fleet map marker, pairing the fields shared through FleetMapEntity with
 * the location record and its rack details.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.GeoPointValue
import com.syriria.snaprack.android.data.Location
import com.syriria.snaprack.android.data.RackSnapshot

/**
 * Coordinates and latest snapshot may be null; equality and copy cover every field.
 */
data class FleetMapLocationEntity(
    override val id: String,
    val locationId: String,
    override val label: String,
    val address: String,
    override val coordinates: GeoPointValue?,
    override val coordinateSource: FleetMapCoordinateSource,
    override val freshness: FleetMapFreshness,
    override val status: FleetMapEntityStatus,
    val itemCount: Int,
    val rackCount: Int,
    val notes: String?,
    val location: Location,
    val latestSnapshot: RackSnapshot?,
    val activeDrivers: List<FleetMapLocationDriverSummary>
) : FleetMapEntity
