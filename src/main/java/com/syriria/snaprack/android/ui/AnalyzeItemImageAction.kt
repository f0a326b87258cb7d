/*
 * Wraps the view model's image analysis as a function value taking image bytes and a callback that
 * receives a Result.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.ItemIntakeAnalysis

internal class AnalyzeItemImageAction(
    private val viewModel: SnapRackAppViewModel,
) : (ByteArray, (Result<ItemIntakeAnalysis>) -> Unit) -> Unit {
    override fun invoke(imageBytes: ByteArray, onResult: (Result<ItemIntakeAnalysis>) -> Unit) {
        viewModel.analyzeItemImage(imageBytes, onResult)
    }
}
