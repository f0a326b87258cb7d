package com.syriria.snaprack.android.data

import java.util.Date

/**
 * One recorded user action.
 */
data class UserActionEvent(
    val id: String,
    val companyId: String,
    val userId: String,
    val userDisplayName: String?,
    val userEmail: String?,

    val actionType: String,
    val locationId: String?,
    val locationName: String?,
    val surface: String?,

    val metadata: Map<String, String>,
    val occurredAt: Date,

    // Optional fields — null when absent
    val companyName: String? = null,
    val rootOrgId: String? = null,
    val orgId: String? = null,
    val orgPath: List<String>? = null,
    val schemaVersion: Long? = null,

    // Lifecycle fields — null / false when absent
    val isDeleted: Boolean = false,
    val deletedAt: Date? = null,
    val deletedBy: String? = null,
    val createdAt: Date? = null,
    val updatedAt: Date? = null,
    val createdBy: String? = null,
    val updatedBy: String? = null,
)
