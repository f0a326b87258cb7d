/*
 * Immutable summary of one location analysis run: source, processing time as text, record counts
 * and comments.
 */
package com.syriria.snaprack.android.data

data class LocationAnalysisDetails(
    val sourceType: String,
    val processedAt: String?,
    val extractedRecordCount: Int,
    val geocodedCount: Int,
    val duplicateCandidateCount: Int,
    val comments: String
)
