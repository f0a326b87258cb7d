/*
 * Sends file bytes, MIME type and file name to the repository for location analysis. onComplete
 * gets the repository's Result unchanged, failures included.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.LocationIntakeAnalysis

internal suspend fun SnapRackAppViewModel.analyzeLocationsFromFile(
    onComplete: (Result<LocationIntakeAnalysis>) -> Unit,
    mimeType: String,
    fileName: String,
    fileBytes: ByteArray,
) {
    onComplete(repository.analyzeLocationsFromFile(mimeType, fileName, fileBytes))
}
