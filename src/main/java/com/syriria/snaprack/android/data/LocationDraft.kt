/*
 * Groups a location's name and address, its nullable coordinates, notes and map info, and item,
 * expectation and rack lists that default to empty.
 */
package com.syriria.snaprack.android.data

data class LocationDraft(
    val name: String,
    val address: LocationAddress,
    val itemIds: List<String> = emptyList(),
    val itemExpectations: List<LocationItemExpectation> = emptyList(),
    val rackIds: List<String> = emptyList(),
    val coordinates: GeoPointValue?,
    val notes: String?,
    val mapInfo: LocationMapInfo? = null,
)
