/*
 * Wraps location deletion by id as a function value over the view model.
 */
package com.syriria.snaprack.android.ui

internal class DeleteLocationAction(
    private val viewModel: SnapRackAppViewModel,
) : (String) -> Unit {
    override fun invoke(locationId: String) {
        viewModel.deleteLocation(locationId)
    }
}
