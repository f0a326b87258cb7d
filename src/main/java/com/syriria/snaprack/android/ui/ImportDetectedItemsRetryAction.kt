/*
 * Exposes item import as a separate function value, passing the list on as given in a single call.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.ItemDraft

internal class ImportDetectedItemsRetryAction(
    private val viewModel: SnapRackAppViewModel,
) : (List<ItemDraft>) -> Unit {
    override fun invoke(items: List<ItemDraft>) {
        viewModel.importDetectedItems(items)
    }
}
