/*
 * Immutable value pairing two optional date strings with comments, which cannot be null.
 */
package com.syriria.snaprack.android.data

data class ItemAnalysisDetails(
    val imageTakenDate: String?,
    val imageProcessedDate: String?,
    val comments: String
)
