/*
 * Picks the import button text from a busy flag fixed at construction, so a changed flag needs a
 * new instance.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ImportButtonLabel(
    private val mutationBusy: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(text = if (mutationBusy) "Importing..." else "Import")
    }
}
