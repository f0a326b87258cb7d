package com.syriria.snaprack.android.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.roundToInt

/**
 * The Insights tab: the suggested next step from the user's action timeline (nothing while there is
 * none), and the company's locations by fleet status, narrowed by the focus selector.
 */
@Composable
internal fun InsightsScreen(model: SnapRackAppViewModel) {
    val driverActivity by model.driverActivity.collectAsStateWithLifecycle()
    val suggestion by model.nextActionSuggestion.collectAsStateWithLifecycle()

    val focus = remember { mutableStateOf(MapFocus.All) }
    val suggestionExpanded = remember { mutableStateOf(true) }
    val locationsExpanded = remember { mutableStateOf(true) }

    // The status, latest snapshot and drivers come from the map's derivation, so both tabs agree.
    val entities = rememberFleetMapEntities(model)
    val records = remember(entities, driverActivity) {
        entities.filterIsInstance<FleetMapLocationEntity>().map { entity ->
            FleetLocationRecord(
                source = entity.location,
                status = FleetLocationStatus.valueOf(entity.status.name),
                latestSnapshot = entity.latestSnapshot,
                activeDriver = entity.activeDrivers.firstNotNullOfOrNull { driver ->
                    driverActivity.firstOrNull { it.userId == driver.userId }
                },
            )
        }
    }
    val visibleRecords = records.filter { record ->
        when (focus.value) {
            MapFocus.All -> true
            MapFocus.Attention -> record.status == FleetLocationStatus.Attention
            MapFocus.Unmapped -> record.status == FleetLocationStatus.Unmapped
        }
    }

    HeroCard(
        title = "Insights",
        body = "${records.count { it.status != FleetLocationStatus.Stable }} of ${records.size} locations need follow-up",
    )
    suggestion?.let { next ->
        InsightsSection(
            title = "Suggested next step",
            badge = "${(next.confidence * 100).roundToInt()}%",
            expanded = suggestionExpanded,
        ) {
            Text(next.actionType, fontWeight = FontWeight.SemiBold)
            next.locationName?.let { Text("At $it") }
            Text("Confidence ${(next.confidence * 100).roundToInt()}%")
            Text(next.reason, style = MaterialTheme.typography.bodySmall)
            next.supportingSignals.forEach { signal ->
                Text("• $signal", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
    InsightsSection(title = "Locations", badge = "${visibleRecords.size}", expanded = locationsExpanded) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            MapFocus.entries.forEach { item ->
                MapCommandChip(
                    label = item.label,
                    selected = item == focus.value,
                    symbol = when (item) {
                        MapFocus.All -> MapLegendSymbol.All
                        MapFocus.Attention -> MapLegendSymbol.Attention
                        MapFocus.Unmapped -> MapLegendSymbol.Unmapped
                    },
                    symbolColor = when (item) {
                        MapFocus.All -> FleetVisualTokens.locationStable
                        MapFocus.Attention -> FleetVisualTokens.attention
                        MapFocus.Unmapped -> FleetVisualTokens.unmapped
                    },
                    onClick = { focus.value = item },
                )
            }
        }
        Text(focus.value.summary, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (visibleRecords.isEmpty()) {
            InfoCard(title = "No locations in this focus", body = "Switch the focus to review other locations.")
        }
        visibleRecords.forEach { record ->
            InfoCard(
                title = record.source.name,
                body = listOfNotNull(
                    "${record.status.label} • ${formatFleetLocationAddress(record.source).ifBlank { "No address" }}",
                    record.latestSnapshot?.let { snapshot ->
                        "Latest snapshot: ${snapshot.aiStatus} • ${(snapshot.aiConfidence * 100).roundToInt()}% confidence"
                    } ?: "No rack snapshot yet",
                    record.latestSnapshot?.let(::fleetMapLocationSignalSummary)?.takeIf(String::isNotBlank),
                    record.activeDriver?.let { "Driver: ${it.userName}" },
                ).joinToString("\n"),
            )
        }
    }
}

/** A titled card whose body folds away; the toggle's label comes from ExpandableSectionBadge. */
@Composable
private fun InsightsSection(
    title: String,
    badge: String?,
    expanded: MutableState<Boolean>,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                TextButton(onClick = { expanded.value = !expanded.value }) { ExpandableSectionBadge(badge, expanded) }
            }
            if (expanded.value) content()
        }
    }
}
