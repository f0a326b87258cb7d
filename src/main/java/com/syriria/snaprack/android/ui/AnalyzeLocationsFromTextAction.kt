/*
 * Presents the view model's text-based location analysis as a function value taking source text
 * and a result callback, which goes on as onComplete.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.LocationIntakeAnalysis

internal class AnalyzeLocationsFromTextAction(
    private val viewModel: SnapRackAppViewModel,
) : (String, (Result<LocationIntakeAnalysis>) -> Unit) -> Unit {
    override fun invoke(
        sourceText: String,
        onResult: (Result<LocationIntakeAnalysis>) -> Unit,
    ) {
        viewModel.analyzeLocationsFromText(
            text = sourceText,
            onComplete = onResult,
        )
    }
}
