/*
 * Exposes text-based location analysis as its own function value, passing the text and callback to
 * the view model positionally, in that order.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.LocationIntakeAnalysis

internal class AnalyzeLocationsFromTextRetryAction(
    private val viewModel: SnapRackAppViewModel,
) : (String, (Result<LocationIntakeAnalysis>) -> Unit) -> Unit {
    override fun invoke(
        sourceText: String,
        onResult: (Result<LocationIntakeAnalysis>) -> Unit,
    ) {
        viewModel.analyzeLocationsFromText(sourceText, onResult)
    }
}
