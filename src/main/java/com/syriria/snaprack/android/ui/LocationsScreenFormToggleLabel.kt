/*
 * Picks the label for the form toggle: "New location" while the form is hidden, and otherwise
 * "Cancel edit" or "Hide create form".
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.locationsScreenFormToggleLabel(
    showCreateForm: MutableState<Boolean>,
    editingLocationId: MutableState<String?>,
) {
    Text(
        if (showCreateForm.value) {
            // A set editing id while the form is open means an edit is in progress, so the button
            // offers to cancel it.
            if (editingLocationId.value != null) {
                "Cancel edit"
            } else {
                "Hide create form"
            }
        } else {
            "New location"
        },
    )
}
