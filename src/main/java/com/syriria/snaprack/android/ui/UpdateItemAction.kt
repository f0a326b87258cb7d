/*
 * Wraps an item update as a function value that takes the item id first, then the draft.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.ItemDraft

internal class UpdateItemAction(
    private val viewModel: SnapRackAppViewModel,
) : (String, ItemDraft) -> Unit {
    override fun invoke(itemId: String, draft: ItemDraft) {
        viewModel.updateItem(itemId, draft)
    }
}
