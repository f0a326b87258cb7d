package com.syriria.snaprack.android.ui

import androidx.compose.runtime.MutableState
import com.syriria.snaprack.android.data.Item

/** Adds the picked item as a draft invoice line and closes the item picker. */
internal class InvoicesItemAddClick(
    private val item: Item,
    private val draftLines: MutableState<List<DraftInvoiceLineState>>,
    private val locationPriceMemory: MutableState<Map<String, Double>>,
    private val formError: MutableState<String?>,
    private val showItemPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The draft line is added before the picker closes, so the new line is in place once the
        // picker is gone.
        invoicesAddDraftLine(draftLines, locationPriceMemory, formError, item)
        // Closing goes through the shared helper, so this stays consistent with other ways the
        // item picker is hidden.
        invoicesSetShowItemPicker(showItemPicker = showItemPicker, visible = false)
    }
}
