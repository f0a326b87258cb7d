/*
 * Holds one location's stored data as an immutable value: identity, address, linked ids, optional
 * geodata and map info, routing, organization and audit fields, with deletion recorded by a flag
 * and timestamps.
 */
package com.syriria.snaprack.android.data

import java.util.Date

/**
 * Items and racks are referenced by id strings. itemExpectations is the only list with a default,
 * so itemIds and rackIds must always be supplied, and isDeleted starts false.
 */
data class Location(
    val id: String,
    val name: String,
    val address: LocationAddress,
    val itemIds: List<String>,
    val itemExpectations: List<LocationItemExpectation> = emptyList(),
    val rackIds: List<String>,
    val coordinates: GeoPointValue?,
    val notes: String?,
    val mapInfo: LocationMapInfo?,
    val accountType: String? = null,
    val routeZone: String? = null,
    val deliveryWindow: String? = null,
    val stopSequence: Long? = null,
    val companyId: String? = null,
    val companyName: String? = null,
    val rootOrgId: String? = null,
    val orgId: String? = null,
    val orgPath: List<String>? = null,
    val schemaVersion: Long? = null,
    val isDeleted: Boolean = false,
    val deletedAt: Date? = null,
    val deletedBy: String? = null,
    val createdAt: Date? = null,
    val updatedAt: Date? = null,
    val createdBy: String? = null,
    val updatedBy: String? = null
)
