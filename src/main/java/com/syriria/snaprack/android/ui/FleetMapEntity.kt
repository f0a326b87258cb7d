/*
 * Lists the fields every fleet-map marker shares; being sealed, its implementations must sit in
 * this package and module.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.GeoPointValue

sealed interface FleetMapEntity {
    val id: String
    val label: String
    val coordinates: GeoPointValue?
    val coordinateSource: FleetMapCoordinateSource
    val freshness: FleetMapFreshness
    val status: FleetMapEntityStatus
}
