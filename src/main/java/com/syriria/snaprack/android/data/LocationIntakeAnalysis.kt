/*
 * Pairs a list of location drafts with one shared set of analysis details.
 */
package com.syriria.snaprack.android.data

data class LocationIntakeAnalysis(
    val locations: List<LocationDraft>,
    val analysisDetails: LocationAnalysisDetails,
)
