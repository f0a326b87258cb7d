/*
 * Holds the data behind one driver's marker on the fleet map: identity, role and company
 * membership, an optional position with its source, accuracy, heading and speed, and invoice
 * totals, alongside the shared fleet-map fields it implements.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.GeoPointValue
import com.syriria.snaprack.android.data.Location
import java.util.Date

/**
 * Timestamps, location and telemetry fields are nullable, while invoiceCount, totalSales and
 * membershipStatus are always present.
 */
data class FleetMapDriverEntity(
    override val id: String,
    val userId: String,
    override val label: String,
    val role: String,
    val companyId: String,
    val companyName: String,
    override val coordinates: GeoPointValue?,
    override val coordinateSource: FleetMapCoordinateSource,
    override val freshness: FleetMapFreshness,
    override val status: FleetMapEntityStatus,
    val updatedAt: Date?,
    val locationId: String?,
    val locationName: String?,
    val accuracyM: Double?,
    val sourceType: String?,
    val platform: String?,
    val heading: Double?,
    val speed: Double?,
    val invoiceCount: Int,
    val totalSales: Double,
    val lastInvoiceAt: Date?,
    val membershipStatus: String,
    val resolvedLocation: Location?
) : FleetMapEntity
