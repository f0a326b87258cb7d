/*
 * Holds one captured rack record as an immutable value: its location, photos, AI assessment,
 * review outcome, and organisation and audit metadata.
 */
package com.syriria.snaprack.android.data

import java.util.Date

/**
 * As a data class, equality and copy() cover every field, so updates are made by copying. Fields
 * with defaults may be omitted, such as photos, suggestions, review fields and audit dates. Status
 * fields are plain strings: aiSuggestionStatus starts as "unavailable" and reviewDisposition as
 * "pending". primaryPhoto is set on its own and is not derived from photos here.
 */
data class RackSnapshot(
    val id: String,
    val companyId: String,
    val locationId: String?,
    val locationName: String,
    val photos: List<RackSnapshotPhoto> = emptyList(),
    val primaryPhoto: RackSnapshotPhoto? = null,
    val imageUrl: String,
    val operatorNote: String = "",
    val note: String,
    val aiSummary: String,
    val aiStatus: String,
    val aiConfidence: Double,
    val aiSuggestionStatus: String = "unavailable",
    val lineageLabel: String,
    val suggestedMissingItems: List<RackMissingItemSuggestion> = emptyList(),
    val suggestedComment: String? = null,
    val reviewDisposition: String = "pending",
    val reviewedComment: String? = null,
    val reviewedBy: String? = null,
    val reviewedAt: Date? = null,
    val repeatMissingAttention: RackRepeatMissingAttention? = null,
    val rackCondition: String? = null,
    val reviewStatus: String? = null,
    val routeZone: String? = null,
    val capturedBy: String,
    val capturedAt: Date,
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
