/*
 * Suggests an action type with a numeric confidence, a reason and supporting signals; the location
 * name may be null.
 */
package com.syriria.snaprack.android.data

data class NextActionSuggestion(
    val actionType: String,
    val locationName: String?,
    val confidence: Double,
    val reason: String,
    val supportingSignals: List<String>,
)
