/*
 * Exposes the same view model image analysis call as a separate function value, passing the bytes
 * and callback through unchanged.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.ItemIntakeAnalysis

internal class AnalyzeItemImageRetryAction(
    private val viewModel: SnapRackAppViewModel,
) : (ByteArray, (Result<ItemIntakeAnalysis>) -> Unit) -> Unit {
    override fun invoke(imageBytes: ByteArray, onResult: (Result<ItemIntakeAnalysis>) -> Unit) {
        viewModel.analyzeItemImage(imageBytes, onResult)
    }
}
