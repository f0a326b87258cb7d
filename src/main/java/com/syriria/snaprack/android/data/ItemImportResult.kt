/*
 * Tallies created and skipped items and lists the skipped ones as strings.
 */
package com.syriria.snaprack.android.data

data class ItemImportResult(
    val createdCount: Int,
    val skippedCount: Int,
    val skippedItems: List<String>,
)
