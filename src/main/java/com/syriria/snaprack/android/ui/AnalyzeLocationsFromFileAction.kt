/*
 * Turns the view model's file-based location analysis into a function value with four positional
 * parameters: file name, MIME type, bytes and callback.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.LocationIntakeAnalysis

internal class AnalyzeLocationsFromFileAction(
    private val viewModel: SnapRackAppViewModel,
) : (String, String, ByteArray, (Result<LocationIntakeAnalysis>) -> Unit) -> Unit {
    override fun invoke(
        fileName: String,
        mimeType: String,
        fileBytes: ByteArray,
        onResult: (Result<LocationIntakeAnalysis>) -> Unit,
    ) {
        // Named arguments bind each value to its view model parameter, and onResult is passed on
        // as onComplete without wrapping.
        viewModel.analyzeLocationsFromFile(
            fileName = fileName,
            mimeType = mimeType,
            fileBytes = fileBytes,
            onComplete = onResult,
        )
    }
}
