/*
 * Holds one user's reported position, its source, platform and organisation placement within a
 * company, with nullable coordinates and optional lifecycle fields.
 */
package com.syriria.snaprack.android.data

import java.util.Date

/**
 * As a data class, equality, hashing and copy() cover every constructor field; the ten trailing
 * fields default to null or false, so callers may omit them.
 */
data class FleetPresenceRecord(
    val id: String,
    val userId: String,
    val companyId: String,
    val role: String,
    val latitude: Double?,
    val longitude: Double?,
    val accuracyM: Double?,
    val sourceType: String,
    val locationId: String?,
    val locationName: String?,
    val updatedAt: Date?,
    val platform: String,
    val heading: Double?,
    val speed: Double?,
    val companyName: String? = null,
    // Org structure fields
    val rootOrgId: String? = null,
    val orgId: String? = null,
    val orgPath: List<String>? = null,
    // Lifecycle fields
    val schemaVersion: Long? = null,
    val isDeleted: Boolean = false,
    val deletedAt: Date? = null,
    val deletedBy: String? = null,
    val createdAt: Date? = null,
    val updatedBy: String? = null
)
