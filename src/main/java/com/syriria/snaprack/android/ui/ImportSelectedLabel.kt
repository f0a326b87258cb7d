/*
 * Labels the bulk import button with how many drafts are selected, or with the in-progress text
 * during a mutation.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.syriria.snaprack.android.data.LocationDraft

internal class ImportSelectedLabel(
    private val mutationBusy: Boolean,
    private val selectedCandidates: List<LocationDraft>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Example: three selected candidates read "Import selected (3)".
        Text(text = if (mutationBusy) "Importing..." else "Import selected (${selectedCandidates.size})")
    }
}
