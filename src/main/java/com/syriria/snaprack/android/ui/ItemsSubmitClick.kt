/*
 * Validates the item form's text states, builds an ItemDraft from them and hands it to one of two
 * callbacks. ItemsSubmitClick only captures the callbacks and state holders and forwards them to
 * itemsSubmitItem on each click. The edit id chooses the path: a set id means update that item,
 * and null means create, the mode that itemsLoadCandidate puts the form in.
 */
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
    override fun invoke() {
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

/**
 * The name is required and a non-blank count must be a whole number; blank optional fields become
 * null. On success the item is updated (edit) or created, and the form is cleared and hidden.
 */
private fun itemsSubmitItem(
    onCreateItem: (ItemDraft) -> Unit,
    count: MutableState<String>,
    name: MutableState<String>,
    formError: MutableState<String?>,
    gtin: MutableState<String>,
    upc: MutableState<String>,
    internalCode: MutableState<String>,
    notes: MutableState<String>,
    imageUrl: MutableState<String>,
    editingItemId: MutableState<String?>,
    onUpdateItem: (String, ItemDraft) -> Unit,
    showCreateForm: MutableState<Boolean>,
) {
    // Checked before the count, so a blank name with a bad count reports only the name error; each
    // failed check returns before any callback, leaving the fields as typed.
    if (name.value.isBlank()) {
        formError.value = "Item name is required."
        return
    }
    val countText = count.value.trim()
    // Trimmed then parsed: " 42 " gives 42 and "" gives null and passes, while "4.5" or "abc" give
    // null and fail the next check.
    val parsedCount = if (countText.isEmpty()) null else countText.toLongOrNull()
    if (countText.isNotEmpty() && parsedCount == null) {
        formError.value = "Count must be a whole number."
        return
    }
    val draft = ItemDraft(
        name = name.value.trim(),
        gtin = gtin.value.trim().ifBlank { null },
        upc = upc.value.trim().ifBlank { null },
        internalCode = internalCode.value.trim().ifBlank { null },
        count = parsedCount,
        notes = notes.value.trim().ifBlank { null },
        itemImageUrl = imageUrl.value.trim().ifBlank { null },
    )
    val itemId = editingItemId.value
    if (itemId != null) onUpdateItem(itemId, draft) else onCreateItem(draft)
    // Runs after the callback, so the draft is built from the field values before they are reset.
    resetForm(editingItemId, name, gtin, upc, internalCode, count, notes, imageUrl, formError)
    showCreateForm.value = false
}
