package com.syriria.snaprack.android.ui

import androidx.compose.runtime.MutableState
import com.syriria.snaprack.android.data.ItemDraft

/** Submits the item form, creating or updating an item. */
internal class ItemsSubmitClick(
    private val onCreateItem: (ItemDraft) -> Unit,
    private val count: MutableState<String>,
    private val name: MutableState<String>,
    private val formError: MutableState<String?>,
    private val gtin: MutableState<String>,
    private val upc: MutableState<String>,
    private val internalCode: MutableState<String>,
    private val notes: MutableState<String>,
    private val imageUrl: MutableState<String>,
    private val editingItemId: MutableState<String?>,
    private val onUpdateItem: (String, ItemDraft) -> Unit,
    private val showCreateForm: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The handler takes no arguments; everything it submits is read from the shared form states
     * when it is clicked.
     */
    override fun invoke() {
        // Both the create and update callbacks are passed, along with the editing id, so the
        // helper can choose between them and report problems through formError.
        itemsSubmitItem(
            onCreateItem = onCreateItem,
            count = count,
            name = name,
            formError = formError,
            gtin = gtin,
            upc = upc,
            internalCode = internalCode,
            notes = notes,
            imageUrl = imageUrl,
            editingItemId = editingItemId,
            onUpdateItem = onUpdateItem,
            showCreateForm = showCreateForm,
        )
    }
}
