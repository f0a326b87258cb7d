/*
 * Sends free text to the repository for location analysis and hands the Result to onComplete.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.LocationIntakeAnalysis

internal suspend fun SnapRackAppViewModel.analyzeLocationsFromText(
    onComplete: (Result<LocationIntakeAnalysis>) -> Unit,
    text: String,
) {
    onComplete(repository.analyzeLocationsFromText(text))
}
