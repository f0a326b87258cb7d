/*
 * Pairs a list of item drafts with an ItemAnalysisDetails value.
 */
package com.syriria.snaprack.android.data

data class ItemIntakeAnalysis(
    val items: List<ItemDraft>,
    val analysisDetails: ItemAnalysisDetails,
)
