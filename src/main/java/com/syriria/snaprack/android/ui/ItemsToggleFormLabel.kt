/*
 * Chooses the text of the button that toggles the item form from two states: hidden shows "New
 * item", shown while editing shows "Cancel edit", and shown in create mode shows "Hide create
 * form".
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ItemsToggleFormLabel(
    private val showCreateForm: MutableState<Boolean>,
    private val editingItemId: MutableState<String?>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Both states are read during composition, so the label recomposes when either changes.
        Text(
            if (itemsCreateFormVisible(showCreateForm)) {
                if (itemsEditingItemId(editingItemId) != null) "Cancel edit" else "Hide create form"
            } else {
                "New item"
            },
        )
    }
}

private fun itemsCreateFormVisible(showCreateForm: MutableState<Boolean>): Boolean = showCreateForm.value

private fun itemsEditingItemId(editingItemId: MutableState<String?>): String? = editingItemId.value
