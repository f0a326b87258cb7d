/*
 * Holds one suggested missing item, where itemId and instruction may be null.
 */
package com.syriria.snaprack.android.data

data class RackMissingItemSuggestion(
    val itemId: String?,
    val label: String,
    val confidence: Double,
    val source: String,
    val instruction: String?
)
