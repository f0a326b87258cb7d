/*
 * Draws one row of the item picker's lazy list: the index picks an item, and a button labelled by
 * InvoicesItemButtonText runs a cached InvoicesItemAddClick that adds that item as a draft line
 * and hides the picker.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.syriria.snaprack.android.data.Item

/** Renders one item of the invoice item picker as a full-width button. */
internal class InvoicesItemsContent(
    private val items: List<Item>,
    private val formError: MutableState<String?>,
    private val showItemPicker: MutableState<Boolean>,
    private val draftLines: MutableState<List<DraftInvoiceLineState>>,
    private val locationPriceMemory: MutableState<Map<String, Double>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(
        index: Int,
    ) {
        // The index must lie within items, otherwise the list lookup throws.
        val item = items[index]
        // Remembered against the error state, the item and the picker state, so recomposition with
        // the same values reuses one click object rather than building a new one.
        val onClick =
            remember(formError, item, showItemPicker) {
                InvoicesItemAddClick(
                    item = item,
                    draftLines = draftLines,
                    locationPriceMemory = locationPriceMemory,
                    formError = formError,
                    showItemPicker = showItemPicker,
                )
            }
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            content = { with(InvoicesItemButtonText(item)) { invoke() } },
        )
    }
}
