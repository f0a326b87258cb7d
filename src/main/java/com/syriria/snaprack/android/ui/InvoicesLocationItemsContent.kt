/*
 * Draws one row of the location picker's lazy list: the index picks a location, and the button
 * runs a cached InvoicesLocationSelectClick built from that location and the shared selection,
 * error and picker-visibility states, with InvoicesLocationButtonText as its label.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.syriria.snaprack.android.data.Location

/** Renders one location of the invoice location picker as a full-width button. */
class InvoicesLocationItemsContent(
    private val items: List<Location>,
    private val selectedLocationId: MutableState<String?>,
    private val formError: MutableState<String?>,
    private val showLocationPicker: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke(
        index: Int,
    ) {
        val location = items[index]
        // Keyed on all four values it captures, so a new click object is built only when the
        // location or a state holder changes.
        val onClick =
            remember(selectedLocationId, location, formError, showLocationPicker) {
                InvoicesLocationSelectClick(location, selectedLocationId, formError, showLocationPicker)
            }
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            content = { with(InvoicesLocationButtonText(location)) { invoke() } },
        )
    }
}
