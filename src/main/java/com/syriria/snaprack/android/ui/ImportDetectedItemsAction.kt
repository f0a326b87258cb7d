/*
 * Forwards a whole list of item drafts to the view model in one import call.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.ItemDraft

internal class ImportDetectedItemsAction(
    private val viewModel: SnapRackAppViewModel,
) : (List<ItemDraft>) -> Unit {
    override fun invoke(items: List<ItemDraft>) {
        viewModel.importDetectedItems(items)
    }
}
