/*
 * Passes image bytes to the repository for item analysis and hands the Result to onComplete.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.ItemIntakeAnalysis

internal suspend fun SnapRackAppViewModel.analyzeItemImage(
    onComplete: (Result<ItemIntakeAnalysis>) -> Unit,
    imageBytes: ByteArray,
) {
    onComplete(repository.analyzeItemImage(imageBytes))
}
