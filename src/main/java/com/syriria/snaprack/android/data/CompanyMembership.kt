/*
 * Immutable value for one user's membership in one company, with role and status kept as plain
 * strings rather than enums.
 */
package com.syriria.snaprack.android.data

import java.util.Date

/**
 * Seven fields are required; the rest default to null, and isDeleted defaults to false.
 */
data class CompanyMembership(
    val id: String,
    val companyId: String,
    val companyName: String,
    val userId: String,
    val userEmail: String,
    val role: String,
    val status: String,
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
    val updatedBy: String? = null,
)
