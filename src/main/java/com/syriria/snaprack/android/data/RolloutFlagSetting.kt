/*
 * Holds one rollout flag's settings for a company: the first seven fields must be given, and the
 * rest default to null, except isDeleted, which defaults to false.
 */
package com.syriria.snaprack.android.data

import java.util.Date

/**
 * As a data class, its equality compares every field, the audit dates included.
 */
data class RolloutFlagSetting(
    val id: String,
    val companyId: String,
    val key: String,
    val label: String,
    val description: String,
    val status: String,
    val lineageLabel: String,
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
