/*
 * Wraps the view model's file-based location analysis as a plain function value, so callers pass
 * the file details and a result callback.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.LocationIntakeAnalysis

private class AnalyzeLocationsFromFile(private val viewModel: SnapRackAppViewModel) : (String, String, ByteArray, (Result<LocationIntakeAnalysis>) -> Unit) -> Unit {
    override fun invoke(
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
        onResult: (Result<LocationIntakeAnalysis>) -> Unit
    ) {
        // Bytes go in as fileBytes, and the callback is handed on unchanged as onComplete.
        viewModel.analyzeLocationsFromFile(fileName = fileName, mimeType = mimeType, fileBytes = bytes, onComplete = onResult)
    }
}
