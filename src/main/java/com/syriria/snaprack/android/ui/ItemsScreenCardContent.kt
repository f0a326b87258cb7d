/*
 * Renders the item create/edit form from text and flag states that the caller owns and passes in,
 * so each keystroke writes straight into the caller's state. A non-null editing id switches the
 * heading to edit mode and is also handed to the save handler and its label. Cancel clears every
 * field through resetForm and then hides the form. Save uses the handler built by ItemsSubmitClick
 * from the same states and both callbacks, and it stays disabled while mutationBusy is true.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syriria.snaprack.android.data.ItemDraft

// Create/edit form shown inside the items screen card.
@Composable
internal fun ColumnScope.ItemsScreenCardContent(
    name: MutableState<String>,
    internalCode: MutableState<String>,
    upc: MutableState<String>,
    gtin: MutableState<String>,
    count: MutableState<String>,
    imageUrl: MutableState<String>,
    notes: MutableState<String>,
    editingItemId: MutableState<String?>,
    formError: MutableState<String?>,
    showCreateForm: MutableState<Boolean>,
    onUpdateItem: (String, ItemDraft) -> Unit,
    onCreateItem: (ItemDraft) -> Unit,
    mutationBusy: Boolean
) {
    // Spacing of 10.dp applies between every child, including the optional error line when it is
    // present.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The heading depends only on whether editingItemId is null, not on whether any field has
        // text.
        Text(
            if (editingItemId.value != null) "Edit item" else "Create item",
            fontWeight = FontWeight.SemiBold
        )
        // Each field reads its value from, and writes it back to, the same caller state, so the
        // form keeps no copy of its own.
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            label = { Text("Item name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = internalCode.value,
            onValueChange = { internalCode.value = it },
            label = { Text("Internal code (optional)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = upc.value,
            onValueChange = { upc.value = it },
            label = { Text("UPC") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = gtin.value,
            onValueChange = { gtin.value = it },
            label = { Text("GTIN") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Count is kept as raw text: this field accepts any characters and applies no numeric
        // filter.
        OutlinedTextField(
            value = count.value,
            onValueChange = { count.value = it },
            label = { Text("Count") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = imageUrl.value,
            onValueChange = { imageUrl.value = it },
            label = { Text("Image URL (optional)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Notes is the only field allowed to wrap onto several lines; all the others are
        // single-line.
        OutlinedTextField(
            value = notes.value,
            onValueChange = { notes.value = it },
            label = { Text("Notes (optional)") },
            singleLine = false,
            modifier = Modifier.fillMaxWidth()
        )
        // The error line is composed only for a non-null message; an empty string still adds an
        // empty Text and its spacing.
        formError.value?.let { err ->
            Text(
                err,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Clearing runs before the form is hidden, so the next time it opens it starts empty
            // and in create mode.
            TextButton(
                onClick = {
                    resetForm(
                        editingItemId,
                        name,
                        gtin,
                        upc,
                        internalCode,
                        count,
                        notes,
                        imageUrl,
                        formError
                    )
                    showCreateForm.value = false
                }
            ) {
                Text("Cancel")
            }
            // ItemsSubmitClick is called while the form composes, and its return value becomes the
            // click handler, so a new handler is built on each recomposition.
            Button(
                onClick = ItemsSubmitClick(
                    onCreateItem,
                    count,
                    name,
                    formError,
                    gtin,
                    upc,
                    internalCode,
                    notes,
                    imageUrl,
                    editingItemId,
                    onUpdateItem,
                    showCreateForm
                ),
                enabled = !mutationBusy
            ) {
                // The label gets both the busy flag and the editing id, so its text can follow
                // either one.
                SaveItemLabel(mutationBusy, editingItemId)
            }
        }
    }
}

/** Clears every item form field, the editing id and the error. */
internal fun resetForm(
    editingItemId: MutableState<String?>,
    name: MutableState<String>,
    gtin: MutableState<String>,
    upc: MutableState<String>,
    internalCode: MutableState<String>,
    count: MutableState<String>,
    notes: MutableState<String>,
    imageUrl: MutableState<String>,
    formError: MutableState<String?>,
) {
    // Clearing the id first puts the next form back into create mode.
    editingItemId.value = null
    // Count is cleared to an empty string, not to "0", just like the optional fields.
    listOf(name, gtin, upc, internalCode, count, notes, imageUrl).forEach { it.value = "" }
    // Clearing the error also removes the red message line from the form.
    formError.value = null
}
