/*
 * Fetches one location's prices as a map of string keys to Double values and passes the Result to
 * onComplete.
 */
package com.syriria.snaprack.android.ui

internal suspend fun SnapRackAppViewModel.loadLocationItemPrices(
    onComplete: (Result<Map<String, Double>>) -> Unit,
    locationId: String,
) {
    onComplete(repository.fetchLocationItemPrices(locationId))
}
