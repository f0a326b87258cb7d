package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.syriria.snaprack.android.data.CompanyMembership
import com.syriria.snaprack.android.data.Invoice
import com.syriria.snaprack.android.data.RackSnapshot
import com.syriria.snaprack.android.data.RackSnapshotPhoto
import com.syriria.snaprack.android.data.UserActionEvent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The Timeline tab: invoices, rack snapshots and company actions of the active company, newest
 * first, filtered by kind and time window, with the rack snapshot capture form.
 */
@Composable
internal fun TimelineScreen(model: SnapRackAppViewModel) {
    val profile by model.profile.collectAsStateWithLifecycle()
    val locations by model.locations.collectAsStateWithLifecycle()
    val invoices by model.invoices.collectAsStateWithLifecycle()
    val rackSnapshots by model.rackSnapshots.collectAsStateWithLifecycle()
    val companyActionTimeline by model.companyActionTimeline.collectAsStateWithLifecycle()
    val companyMemberships by model.companyMemberships.collectAsStateWithLifecycle()

    val kind = remember { mutableStateOf(TimelineKind.All) }
    val window = remember { mutableStateOf(TimelineWindow.All) }
    val captureExpanded = remember { mutableStateOf(false) }
    val locationId = remember { mutableStateOf("") }
    val locationName = remember { mutableStateOf("") }
    val photoUrlsText = remember { mutableStateOf("") }
    val aiStatus = remember { mutableStateOf("") }
    val aiConfidence = remember { mutableStateOf("") }
    val lineageLabel = remember { mutableStateOf("") }
    val operatorNote = remember { mutableStateOf("") }
    val formatter = remember { SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault()) }

    val entries = remember(invoices, rackSnapshots, companyActionTimeline, companyMemberships) {
        buildTimelineEntries(invoices, rackSnapshots, companyActionTimeline, companyMemberships)
    }
    val now = Date()
    val visibleEntries = entries.filter { matchesTimelineKind(it, kind.value) && matchesTimelineWindow(it, window.value, now) }
    val parsedPhotos = remember(photoUrlsText.value) { parseRackSnapshotPhotos(photoUrlsText.value) }
    // The form leaves locationId blank; a typed name that matches a known location picks that one.
    val onCreateRackSnapshot = remember(model, locations) {
        { companyId: String, chosenLocationId: String?, chosenLocationName: String, photos: List<RackSnapshotPhoto>,
          operatorNotes: String, reviewSummary: String, chosenAiStatus: String, confidenceScore: Double?, chosenLineageLabel: String ->
            model.createRackSnapshot(
                companyId = companyId,
                locationId = chosenLocationId ?: locations.firstOrNull { it.name.equals(chosenLocationName.trim(), ignoreCase = true) }?.id,
                locationName = chosenLocationName,
                photos = photos,
                operatorNote = operatorNotes,
                aiSummary = reviewSummary,
                aiStatus = chosenAiStatus,
                aiConfidence = confidenceScore ?: 0.0,
                lineageLabel = chosenLineageLabel,
            )
        }
    }

    HeroCard(
        title = "Recent activity",
        body = "${entries.size} events: invoices, rack snapshots and company actions, newest first",
    )
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Rack snapshot capture", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            TextButton(onClick = { captureExpanded.value = !captureExpanded.value }) {
                ExpandableSectionBadge(badge = "Capture", expanded = captureExpanded)
            }
        }
        if (captureExpanded.value) {
            ImageValidationContent(
                sortedLocations = locations,
                locationName = locationName,
                photoUrlsText = photoUrlsText,
                aiStatus = aiStatus,
                aiConfidence = aiConfidence,
                lineageLabel = lineageLabel,
                operatorNote = operatorNote,
                onCreateRackSnapshot = onCreateRackSnapshot,
                companyId = profile?.activeCompanyId.orEmpty(),
                locationId = locationId,
                parsedPhotos = parsedPhotos,
            )
        }
    }
    ChoiceChips(TimelineKind.entries, kind.value, { it.label }) { kind.value = it }
    ChoiceChips(TimelineWindow.entries, window.value, { it.label }) { window.value = it }
    if (visibleEntries.isEmpty()) {
        InfoCard("No activity", "Nothing matches this kind and time window yet.")
    }
    visibleEntries.forEach { entry ->
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    "${entry.kindLabel} • ${formatter.format(entry.occurredAt)}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(entry.title, fontWeight = FontWeight.SemiBold)
                if (entry.detail.isNotBlank()) {
                    Text(entry.detail, style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    listOfNotNull(entry.actor, entry.locationName).joinToString(" • "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** One photo per non-blank line of the photo URL field, numbered from 1. */
internal fun parseRackSnapshotPhotos(text: String): List<RackSnapshotPhoto> =
    text.lines().map(String::trim).filter(String::isNotBlank).mapIndexed { index, url ->
        RackSnapshotPhoto(id = "photo-${index + 1}", url = url, label = "Photo ${index + 1}")
    }

/**
 * Maps the three sources into one list, newest first. Actors are named from the company's action
 * events (display name, then email) and memberships (email); an unknown user shows its id.
 */
internal fun buildTimelineEntries(
    invoices: List<Invoice>,
    rackSnapshots: List<RackSnapshot>,
    actions: List<UserActionEvent>,
    companyMemberships: List<CompanyMembership>,
): List<TimelineEntry> {
    val actorNames = companyMemberships.associate { it.userId to it.userEmail } +
        actions.mapNotNull { event -> (event.userDisplayName ?: event.userEmail)?.let { event.userId to it } }
    fun actor(userId: String?) = userId?.let { actorNames[it] ?: it } ?: "Unknown"
    val invoiceEntries = invoices.map { invoice ->
        TimelineEntry(
            id = "invoice:${invoice.id}",
            kind = TimelineKind.Invoice,
            occurredAt = invoice.createdAt,
            actor = actor(invoice.createdBy),
            title = "Invoice ${invoice.displayNumber}",
            detail = "${invoice.kind.uppercase()} • ${invoice.lines.size} lines • \$${String.format("%.2f", invoice.subtotal)}",
            locationName = invoice.locationName.ifBlank { null },
            kindLabel = "Invoice",
        )
    }
    val snapshotEntries = rackSnapshots.map { snapshot ->
        TimelineEntry(
            id = "snapshot:${snapshot.id}",
            kind = TimelineKind.Snapshot,
            occurredAt = snapshot.capturedAt,
            actor = actor(snapshot.capturedBy),
            title = "Rack snapshot captured",
            detail = listOf(snapshot.operatorNote.ifBlank { snapshot.aiSummary }, "${snapshot.photos.size} photos", snapshot.aiStatus)
                .filter(String::isNotBlank).joinToString(" • "),
            locationName = snapshot.locationName,
            kindLabel = "Rack snapshot",
        )
    }
    val actionEntries = actions.map { event ->
        TimelineEntry(
            id = "action:${event.id}",
            kind = TimelineKind.Action,
            occurredAt = event.occurredAt,
            actor = actor(event.userId),
            title = timelineActionTitle(event.actionType),
            detail = event.metadata.entries.joinToString(" • ") { "${it.key}: ${it.value}" },
            locationName = event.locationName,
            kindLabel = "Company action",
        )
    }
    return (invoiceEntries + snapshotEntries + actionEntries).sortedByDescending { it.occurredAt }
}

/** "rack.snapshot.create" reads "Rack snapshot created". */
internal fun timelineActionTitle(actionType: String): String {
    val parts = actionType.split('.')
    val verb = parts.last().let { if (it.endsWith("e")) "${it}d" else "${it}ed" }
    return (parts.dropLast(1) + verb).joinToString(" ").replaceFirstChar { it.uppercase() }
}

internal fun matchesTimelineKind(entry: TimelineEntry, kind: TimelineKind): Boolean =
    kind == TimelineKind.All || entry.kind == kind

/** A window keeps entries that occurred at most its span before now; All keeps everything. */
internal fun matchesTimelineWindow(entry: TimelineEntry, window: TimelineWindow, now: Date): Boolean {
    val days = when (window) {
        TimelineWindow.All -> return true
        TimelineWindow.Day -> 1L
        TimelineWindow.Week -> 7L
        TimelineWindow.Month -> 30L
    }
    return now.time - entry.occurredAt.time <= days * 24 * 60 * 60 * 1000
}
