/*
 * Holds one timeline row, where locationName is nullable and every other field is required.
 */
package com.syriria.snaprack.android.ui

import java.util.Date

internal data class TimelineEntry(
    val id: String,
    val kind: TimelineKind,
    val occurredAt: Date,
    val actor: String,
    val title: String,
    val detail: String,
    val locationName: String?,
    val kindLabel: String
)
