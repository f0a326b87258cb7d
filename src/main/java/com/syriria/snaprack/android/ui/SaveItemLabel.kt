/*
 * Picks the save button's text from two inputs: a busy flag wins with "Saving...", otherwise a
 * non-null editingItemId shows "Update item", and otherwise "Save item".
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SaveItemLabel(
    mutationBusy: Boolean,
    editingItemId: MutableState<String?>
) {
    Text(
        when {
            mutationBusy -> "Saving..."
            editingItemId.value != null -> "Update item"
            else -> "Save item"
        }
    )
}
