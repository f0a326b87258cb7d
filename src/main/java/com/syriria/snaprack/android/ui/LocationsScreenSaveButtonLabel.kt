/*
 * Labels the save button, reading "Update location" when a location id is being edited and "Save
 * location" otherwise.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.locationsScreenSaveButtonLabel(
    mutationBusy: Boolean,
    editingLocationId: MutableState<String?>,
) {
    Text(
        when {
            // Busy is checked first, so "Saving..." shows even during an edit.
            mutationBusy -> "Saving..."
            editingLocationId.value != null -> "Update location"
            else -> "Save location"
        },
    )
}
