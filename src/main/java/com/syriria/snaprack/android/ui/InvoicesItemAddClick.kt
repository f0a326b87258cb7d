package com.syriria.snaprack.android.ui

import androidx.compose.runtime.MutableState
import com.syriria.snaprack.android.data.Item
import java.util.UUID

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

/**
 * Appends a line for the item, counted each, quantity 1, priced from the location's price memory
 * or else the item's default price.
 */
internal fun invoicesAddDraftLine(
    draftLines: MutableState<List<DraftInvoiceLineState>>,
    locationPriceMemory: MutableState<Map<String, Double>>,
    formError: MutableState<String?>,
    item: Item,
) {
    val price = locationPriceMemory.value[item.id] ?: item.defaultUnitPrice
    draftLines.value = draftLines.value + DraftInvoiceLineState(
        id = UUID.randomUUID().toString(),
        item = item,
        quantity = "1",
        price = price?.toString().orEmpty(),
        multiplierFactor = (item.unitsPerCase ?: item.casePack ?: 1L).toString(),
        countingMode = "eachMode",
    )
    formError.value = null
}

private fun invoicesSetShowItemPicker(showItemPicker: MutableState<Boolean>, visible: Boolean) {
    showItemPicker.value = visible
}
