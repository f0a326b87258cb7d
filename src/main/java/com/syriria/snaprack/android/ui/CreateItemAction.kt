/*
 * Wraps item creation as a one-argument function value that passes the draft to the view model.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.ItemDraft

internal class CreateItemAction(
    private val viewModel: SnapRackAppViewModel,
) : (ItemDraft) -> Unit {
    override fun invoke(draft: ItemDraft) {
        viewModel.createItem(draft)
    }
}
