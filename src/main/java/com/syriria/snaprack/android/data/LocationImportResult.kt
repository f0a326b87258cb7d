/*
 * Reports how many locations were created and skipped, and lists the skipped ones as strings.
 */
package com.syriria.snaprack.android.data

data class LocationImportResult(
    val createdCount: Int,
    val skippedCount: Int,
    val skippedLocations: List<String>,
)
