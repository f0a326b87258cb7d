/*
 * Renders one row of a card for a map entity: its symbol, a label with a subtitle line, and action
 * buttons. The class holds the entity, two pieces of screen state owned by the caller (the
 * selected id and the search query), and the focus manager and context that the buttons need.
 * "Focus on map" selects this entity, empties the search and drops focus. "Open in Maps" hands a
 * maps URL to an external opener.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class MapEntityCardContent(
    private val entity: FleetMapDriverEntity,
    private val selectedEntityId: MutableState<String?>,
    private val searchQuery: MutableState<String>,
    private val focusManager: FocusManager,
    private val context: Context,
) {
    /**
     * Defined as an operator extension on ColumnScope, so a caller already inside a Column can
     * invoke an instance directly.
     */
    @Composable
    operator fun ColumnScope.invoke() {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MapEntitySymbol(entity = entity)
                        // weight(1f) gives the text all space left after the symbol and buttons,
                        // which pushes the buttons to the row's end.
                        Column(Modifier.weight(1f)) {
                            Text(entity.label, fontWeight = FontWeight.SemiBold)
                            // A null locationName shows as "No stop", so the line reads as the
                            // source label, then " • No stop".
                            Text(
                                fleetMapDriverSourceLabel(entity) + " • " + (entity.locationName ?: "No stop"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The click writes through the shared states, so anything reading the
                            // selected id or the query recomposes. The true argument to clearFocus
                            // forces focus to be released.
                            Button(
                                onClick = {
                                    setMapScreenSelectedEntityId(selectedEntityId, entity.id)
                                    setMapScreenSearchQuery(searchQuery, "")
                                    focusManager.clearFocus(true)
                                },
                            ) {
                                Text("Focus on map")
                            }
                            // With null coordinates this button is not emitted, leaving only
                            // "Focus on map".
                            entity.coordinates?.let { coordinates ->
                                OutlinedButton(
                                    onClick = {
                                        openExternalUrl(context, getGoogleMapsUrl(coordinates, entity.label))
                                    },
                                ) {
                                    Text("Open in Maps")
                                }
                            }
                        }
                    }
    }
}
