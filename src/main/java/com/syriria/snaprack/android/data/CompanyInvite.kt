/*
 * Holds one company invitation record in read-only properties: strings, nullable dates and
 * optional organization data.
 */
package com.syriria.snaprack.android.data

import java.util.Date

/**
 * Equality and copy() cover every field; the last nine parameters default to null or false, so
 * callers may omit them.
 */
data class CompanyInvite(
    val id: String,
    val companyId: String,
    val companyName: String,
    val invitedEmail: String,
    val role: String,
    val status: String,
    val invitedByEmail: String,
    val createdAt: Date?,
    val acceptedAt: Date?,
    val rootOrgId: String? = null,
    val orgId: String? = null,
    val orgPath: List<String>? = null,
    val schemaVersion: Long? = null,
    val isDeleted: Boolean = false,
    val deletedAt: Date? = null,
    val deletedBy: String? = null,
    val updatedAt: Date? = null,
    val updatedBy: String? = null
)
