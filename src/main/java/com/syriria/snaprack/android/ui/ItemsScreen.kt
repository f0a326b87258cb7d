package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * The Items screen: the item intake card (its Edit fills the form), the form toggle, the form and,
 * when listed, the items with the delete confirmation.
 */
@Composable
internal fun ItemsScreen(model: SnapRackAppViewModel, listed: Boolean = true) {
    val items by model.items.collectAsStateWithLifecycle()
    val mutationBusy by model.mutationBusy.collectAsStateWithLifecycle()
    val name = remember { mutableStateOf("") }
    val gtin = remember { mutableStateOf("") }
    val upc = remember { mutableStateOf("") }
    val internalCode = remember { mutableStateOf("") }
    val count = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val imageUrl = remember { mutableStateOf("") }
    val editingItemId = remember { mutableStateOf<String?>(null) }
    val formError = remember { mutableStateOf<String?>(null) }
    val showCreateForm = remember { mutableStateOf(false) }
    val pendingDeleteItemId = remember { mutableStateOf<String?>(null) }
    val pendingDeleteItemName = remember { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ItemIntakeCard(
            enabled = !mutationBusy,
            onAnalyze = AnalyzeItemImageAction(model),
            onImport = ImportDetectedItemsAction(model),
            onLoadCandidate = ItemsLoadCandidate(
                editingItemId, name, gtin, upc, internalCode, count, notes, imageUrl, formError, showCreateForm,
            ),
        )
        OutlinedButton(
            onClick = {
                if (showCreateForm.value) {
                    resetForm(editingItemId, name, gtin, upc, internalCode, count, notes, imageUrl, formError)
                    showCreateForm.value = false
                } else {
                    formError.value = null
                    showCreateForm.value = true
                }
            },
        ) { with(ItemsToggleFormLabel(showCreateForm, editingItemId)) { invoke() } }
        if (showCreateForm.value) {
            Card {
                ItemsScreenCardContent(
                    name = name,
                    internalCode = internalCode,
                    upc = upc,
                    gtin = gtin,
                    count = count,
                    imageUrl = imageUrl,
                    notes = notes,
                    editingItemId = editingItemId,
                    formError = formError,
                    showCreateForm = showCreateForm,
                    onUpdateItem = UpdateItemAction(model),
                    onCreateItem = CreateItemAction(model),
                    mutationBusy = mutationBusy,
                )
            }
        }
        if (listed) {
            for (item in items) {
                Card {
                    ItemDetailsCard(
                        item, editingItemId, name, gtin, upc, internalCode, count, notes, imageUrl, formError,
                        showCreateForm, pendingDeleteItemId, pendingDeleteItemName,
                    )
                }
            }
        }
    }

    val pendingId = pendingDeleteItemId.value
    if (pendingId != null) {
        val clearPending = {
            pendingDeleteItemId.value = null
            pendingDeleteItemName.value = null
        }
        AlertDialog(
            onDismissRequest = clearPending,
            title = { Text("Delete item?") },
            text = { Text("${pendingDeleteItemName.value} will be removed from the catalog and from every location that lists it.") },
            confirmButton = {
                Button(
                    onClick = {
                        DeleteItemAction(model)(pendingId)
                        clearPending()
                    },
                    enabled = !mutationBusy,
                ) { Text("Delete item") }
            },
            dismissButton = { TextButton(onClick = clearPending) { Text("Cancel") } },
        )
    }
}
