/*
 * Wraps price loading for one location id, where the callback receives a Result holding a map
 * whose values may be null.
 */
package com.syriria.snaprack.android.ui

internal class LoadLocationItemPricesAction(
    private val viewModel: SnapRackAppViewModel,
) : (String, (Result<Map<String, Double?>>) -> Unit) -> Unit {
    override fun invoke(locationId: String, onResult: (Result<Map<String, Double?>>) -> Unit) {
        viewModel.loadLocationItemPrices(locationId, onResult)
    }
}
