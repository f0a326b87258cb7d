/*
 * Renders the map screen's control header: a search field with a roster toggle, a scrolling row of
 * filter chips and status pills, and an optional message line. It keeps no state of its own. Each
 * MutableState parameter belongs to the caller, so typing or tapping writes straight back into
 * that state and the caller's recomposition redraws the header. The location-permission chip only
 * appears while the permission flag is false, and it uses the launcher the caller passes in.
 */
package com.syriria.snaprack.android.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The filter value is only read to mark the selected chip. The list passed in is not narrowed
 * here, only counted.
 */
@Composable
internal fun MapScreenContent(
    emptyMessage: String?,
    searchQuery: MutableState<String>,
    showRoster: MutableState<Boolean>,
    visibleEntities: List<FleetMapEntity>,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    filter: MutableState<FleetMapFilter>,
    shareState: MutableState<MapShareState>,
    hasLocationPermission: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp),
                textStyle = MaterialTheme.typography.bodyMedium,
                placeholder = { Text("Search") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                singleLine = true
            )
            // Both the label and the selection follow showRoster, so one chip opens and closes the
            // roster. For example, false shows "Roster"; a click flips it to true, and it then
            // shows "Close".
            MapCommandChip(
                label = if (showRoster.value) "Close" else "Roster",
                selected = showRoster.value,
                onClick = { showRoster.value = !showRoster.value }
            )
        }
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Adds one chip per enum entry, in declaration order. Only the entry equal to
            // filter.value is selected. Clicking the current chip writes the same value again.
            FleetMapFilter.entries.forEach { item ->
                MapCommandChip(
                    label = item.label,
                    selected = item == filter.value,
                    symbol = mapFilterSymbol(item),
                    symbolColor = mapFilterSymbolColor(item),
                    onClick = { filter.value = item }
                )
            }
            // The count is the size of the list as given. For example, 12 entities shows "12
            // visible".
            MapStatusPill(
                label = "${visibleEntities.size} visible",
                symbol = MapLegendSymbol.All,
                symbolColor = FleetVisualTokens.liveGps
            )
            // Only Blocked shows "Stop" in the stop colour. Every other share state shows "Live".
            MapStatusPill(
                label = if (shareState.value == MapShareState.Blocked) "Stop" else "Live",
                symbol = MapLegendSymbol.Driver,
                symbolColor = if (shareState.value == MapShareState.Blocked) FleetVisualTokens.confirmedStop else FleetVisualTokens.liveGps
            )
            // This composable never sets hasLocationPermission, so the chip stays until the caller
            // changes that state.
            if (!hasLocationPermission.value) {
                MapCommandChip(
                    label = "Enable GPS",
                    symbol = MapLegendSymbol.Driver,
                    symbolColor = FleetVisualTokens.liveGps,
                    onClick = {
                        locationPermissionLauncher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            )
                        )
                    }
                )
            }
        }
        // A null message adds nothing, so the column keeps only its two rows.
        emptyMessage?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
