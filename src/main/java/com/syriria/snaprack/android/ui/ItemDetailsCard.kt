/*
 * Renders one item as a card with its name, a metadata line and Edit and Delete buttons, while all
 * form and dialog state lives in MutableState values owned by the caller. Edit passes every form
 * state and the item to beginEdit, which builds an ItemDraft and hands it to itemsLoadCandidate
 * before marking the item as being edited. Delete only records the item's id and name in the
 * pending-delete states, so any confirmation and removal happen wherever those states are read.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syriria.snaprack.android.data.Item
import com.syriria.snaprack.android.data.ItemDraft

@Composable
internal fun ColumnScope.ItemDetailsCard(
    item: Item,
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
    pendingDeleteItemId: MutableState<String?>,
    pendingDeleteItemName: MutableState<String?>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(item.name, fontWeight = FontWeight.SemiBold)

        // listOfNotNull drops null fields and the rest are joined with bullets, so an item with
        // only upc "123" and count 4 shows "UPC: 123 • Count: 4". takeIf turns a blank image URL
        // into null, so it adds no entry, and notes is appended as-is with no label.
        val metadata = listOfNotNull(
            item.internalCode?.let { "Internal: $it" },
            item.upc?.let { "UPC: $it" },
            item.gtin?.let { "GTIN: $it" },
            item.count?.let { "Count: $it" },
            item.itemImageUrl?.takeIf { it.isNotBlank() }?.let { "Image on file" },
            item.notes
        ).joinToString(" • ")

        Text(
            metadata,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = {
                    beginEdit(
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
                        item = item
                    )
                }
            ) { Text("Edit") }

            // This only stores the id and name for a later step and deletes nothing itself.
            TextButton(
                onClick = {
                    pendingDeleteItemId.value = item.id
                    pendingDeleteItemName.value = item.name
                }
            ) { Text("Delete") }
        }
    }
}

/** Fills the item form from an existing item in edit mode and opens it. */
private fun beginEdit(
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
    item: Item,
) {
    // The fields are passed by position, so their order must match ItemDraft's constructor
    // parameters.
    val draft = ItemDraft(item.name, item.gtin, item.upc, item.internalCode, item.count, item.notes, item.itemImageUrl)
    itemsLoadCandidate(editingItemId, name, gtin, upc, internalCode, count, notes, imageUrl, formError, showCreateForm, draft)
    // This is assigned after itemsLoadCandidate, so editingItemId ends as this item's id whatever
    // that call wrote to it. SaveItemLabel treats a non-null value as edit mode.
    editingItemId.value = item.id
}
