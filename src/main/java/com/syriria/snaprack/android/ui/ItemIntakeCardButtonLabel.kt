/*
 * Renders the text inside the import button, showing a busy wording while a mutation is in
 * progress.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ItemIntakeCardButtonLabel(
    private val mutationBusy: Boolean,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(if (mutationBusy) "Importing..." else "Import")
    }
}
