/*
 * Renders one fleet map entity as a full-width row: its map symbol, its label, a
 * status-and-address line, and action buttons. The state holders passed into the constructor
 * belong to the caller, so writes from the buttons reach whatever composables read them. "Show"
 * selects this entity, empties the search query and drops focus. "Go" opens a directions URL in an
 * external handler.
 */
package com.syriria.snaprack.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class EntityCardContent(
    private val entity: FleetMapLocationEntity,
    private val selectedEntityId: MutableState<String?>,
    private val searchQuery: MutableState<String>,
    private val focusManager: FocusManager,
    private val context: Context
) {
    /**
     * Content is a ColumnScope extension, so it can only be invoked inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MapEntitySymbol(entity)
            // weight(1f) gives the text the width left over by the symbol and buttons, which keeps
            // the buttons at the end.
            Column(modifier = Modifier.weight(1f)) {
                Text(entity.label, fontWeight = FontWeight.SemiBold)
                // A blank address, including one of only spaces, is shown as "No address".
                Text(
                    "${fleetMapEntityStatusLabel(entity)} • ${entity.address.ifBlank { "No address" }}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Keying remember on all four holders reuses one click lambda across
                // recompositions until any of them changes.
                Button(onClick = remember(selectedEntityId, entity, searchQuery, focusManager) {
                    {
                        selectedEntityId.value = entity.id
                        searchQuery.value = ""
                        // Passing true forces focus to clear even if the focused element would
                        // otherwise keep it.
                        focusManager.clearFocus(true)
                    }
                }) { Text("Show") }
                // Directions are only offered when the entity has coordinates
                entity.coordinates?.let {
                    // The URL is built from entity.location, while the button's presence depends
                    // on entity.coordinates.
                    OutlinedButton(onClick = remember(context, entity) { { openExternalUrl(context, getDirectionsUrl(entity.location)) } }) { Text("Go") }
                }
            }
        }
    }
}
