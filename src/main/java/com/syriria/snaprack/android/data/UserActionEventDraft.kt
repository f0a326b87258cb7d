package com.syriria.snaprack.android.data

/**
 * The caller-supplied portion of a [UserActionEvent]. The identity fields
 * (id, userId, companyId, occurredAt) are not part of the draft.
 */
data class UserActionEventDraft(
    val actionType: String,
    val locationId: String? = null,
    val locationName: String? = null,
    val surface: String? = null,
    val userDisplayName: String? = null,
    val userEmail: String? = null,
    val metadata: Map<String, String> = emptyMap(),
)
