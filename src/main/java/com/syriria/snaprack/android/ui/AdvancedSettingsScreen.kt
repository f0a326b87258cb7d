package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Advanced Settings (UtilitySurface.DeveloperTools): the company's rollout flags, each switched
 * between "on" and "off" through the view model, and the in-memory feature flags.
 */
@Composable
internal fun AdvancedSettingsScreen(model: SnapRackAppViewModel) {
    val metadata by model.runtimeEnvironmentMetadata.collectAsStateWithLifecycle()
    val rolloutFlags by model.rolloutFlags.collectAsStateWithLifecycle()
    val featureFlags by model.featureFlags.collectAsStateWithLifecycle()
    val mutationBusy by model.mutationBusy.collectAsStateWithLifecycle()

    HeroCard(
        title = UtilitySurface.DeveloperTools.title,
        body = "${UtilitySurface.DeveloperTools.subtitle} • ${metadata.environment.label} (${metadata.buildChannel.label} build)",
    )
    Text("Rollout flags", style = MaterialTheme.typography.titleMedium)
    if (rolloutFlags.isEmpty()) {
        InfoCard(title = "No rollout flags", body = "The active company has no rollout flags yet.")
    }
    rolloutFlags.forEach { flag ->
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                FlagSwitchRow(label = flag.label, checked = flag.status != "off", enabled = !mutationBusy) { on ->
                    model.updateRolloutFlag(companyId = flag.companyId, key = flag.key, status = if (on) "on" else "off")
                }
                Text(flag.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("Status: ${flag.status}", style = MaterialTheme.typography.labelMedium)
            }
        }
    }
    Text("Feature flags", style = MaterialTheme.typography.titleMedium)
    featureFlags.forEach { flag ->
        FlagSwitchRow(label = flag.label, checked = flag.enabled, enabled = true) { model.toggleFeatureFlag(flag.key) }
    }
}

/** A label and a switch; the whole row toggles. */
@Composable
private fun FlagSwitchRow(label: String, checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}
