/*
 * Wraps item deletion by id as a one-argument function value over the view model.
 */
package com.syriria.snaprack.android.ui

internal class DeleteItemAction(
    private val viewModel: SnapRackAppViewModel,
) : (String) -> Unit {
    override fun invoke(itemId: String) {
        viewModel.deleteItem(itemId)
    }
}
