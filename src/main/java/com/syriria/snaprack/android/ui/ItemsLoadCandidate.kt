/*
 * Copies an ItemDraft into the item form's state holders and opens the form. ItemsLoadCandidate is
 * a function object that forwards its draft and holders to itemsLoadCandidate, so it can be passed
 * wherever an (ItemDraft) -> Unit callback is expected. Each optional draft field that is null
 * becomes an empty string, and the submit path in ItemsSubmitClick turns blank fields back into
 * null.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.runtime.MutableState
import com.syriria.snaprack.android.data.ItemDraft

/** Loads a draft into the item form fields. */
internal class ItemsLoadCandidate(
    private val editingItemId: MutableState<String?>,
    private val name: MutableState<String>,
    private val gtin: MutableState<String>,
    private val upc: MutableState<String>,
    private val internalCode: MutableState<String>,
    private val count: MutableState<String>,
    private val notes: MutableState<String>,
    private val imageUrl: MutableState<String>,
    private val formError: MutableState<String?>,
    private val showCreateForm: MutableState<Boolean>,
) : (ItemDraft) -> Unit {
    override fun invoke(draft: ItemDraft) {
        itemsLoadCandidate(
            editingItemId = editingItemId,
            name = name,
            gtin = gtin,
            upc = upc,
            internalCode = internalCode,
            count = count,
            notes = notes,
            imageUrl = imageUrl,
            formError = formError,
            showCreateForm = showCreateForm,
            draft = draft,
        )
    }
}

/** Fills the item form from a detected draft in create mode and opens it. */
internal fun itemsLoadCandidate(
    editingItemId: MutableState<String?>,
    name: MutableState<String>,
    gtin: MutableState<String>,
    upc: MutableState<String>,
    internalCode: MutableState<String>,
    count: MutableState<String>,
    notes: MutableState<String>,
    imageUrl: MutableState<String>,
    formError: MutableState<String?>,
    showCreateForm: MutableState<Boolean>,
    draft: ItemDraft,
) {
    // Clearing the edit id makes a later submit call onCreateItem rather than onUpdateItem, even
    // if an edit was open before.
    editingItemId.value = null
    name.value = draft.name
    gtin.value = draft.gtin.orEmpty()
    upc.value = draft.upc.orEmpty()
    internalCode.value = draft.internalCode.orEmpty()
    // A count of 12 becomes "12"; a null count becomes "", which submit accepts as no count.
    count.value = draft.count?.toString().orEmpty()
    notes.value = draft.notes.orEmpty()
    imageUrl.value = draft.itemImageUrl.orEmpty()
    formError.value = null
    showCreateForm.value = true
}
