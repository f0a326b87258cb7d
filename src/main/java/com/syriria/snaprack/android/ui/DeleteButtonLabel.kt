/*
 * Shows "Deleting..." as a delete button's text while a mutation is in progress, and "Delete"
 * otherwise.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class DeleteButtonLabel(
    private val mutationBusy: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (mutationBusy) "Deleting..." else "Delete",
        )
    }
}
