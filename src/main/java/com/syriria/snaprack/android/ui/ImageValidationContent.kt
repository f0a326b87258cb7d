/*
 * Renders a form for capturing a rack snapshot, with each text field bound to a MutableState owned
 * by the caller so that edits are kept there and read back at submit time. The caller supplies
 * parsedPhotos already derived elsewhere, and this composable only shows and clears the photo URL
 * text. Pressing the button reads the current field values, turns a blank location id into null,
 * clamps the confidence score, passes everything to onCreateRackSnapshot, then clears the
 * location, photo and note fields. The button stays disabled until at least one parsed photo
 * exists and the location name is not blank.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.syriria.snaprack.android.data.Location
import com.syriria.snaprack.android.data.RackSnapshotPhoto

/**
 * Most inputs are MutableState so the click handler can both read and reset them; locationId has
 * no text field in this form and is only read and cleared.
 */
@Suppress("UnusedReceiverParameter")
@Composable
internal fun ColumnScope.ImageValidationContent(
    sortedLocations: List<Location>,
    locationName: MutableState<String>,
    photoUrlsText: MutableState<String>,
    aiStatus: MutableState<String>,
    aiConfidence: MutableState<String>,
    lineageLabel: MutableState<String>,
    operatorNote: MutableState<String>,
    onCreateRackSnapshot: (
        companyId: String,
        locationId: String?,
        locationName: String,
        photos: List<RackSnapshotPhoto>,
        operatorNotes: String,
        reviewSummary: String,
        aiStatus: String,
        confidenceScore: Double?,
        lineageLabel: String,
    ) -> Unit,
    companyId: String,
    locationId: MutableState<String>,
    parsedPhotos: List<RackSnapshotPhoto>,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Capture rack snapshot", fontWeight = FontWeight.SemiBold)
        // Only the first five locations in list order are named, so eight known locations show
        // five names; nothing is shown for an empty list.
        if (sortedLocations.isNotEmpty()) {
            Text(
                text = "Known locations: " + sortedLocations.take(5).joinToString(", ") { it.name },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        OutlinedTextField(
            value = locationName.value,
            onValueChange = { locationName.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Location name") },
            singleLine = true,
        )
        OutlinedTextField(
            value = photoUrlsText.value,
            onValueChange = { photoUrlsText.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Photo URLs (one per line for MVP)") },
            minLines = 3,
        )
        OutlinedTextField(
            value = aiStatus.value,
            onValueChange = { aiStatus.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("AI status (passed/review/needs_retake)") },
            singleLine = true,
        )
        OutlinedTextField(
            value = aiConfidence.value,
            onValueChange = { aiConfidence.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Confidence score (0..1)") },
            singleLine = true,
        )
        OutlinedTextField(
            value = lineageLabel.value,
            onValueChange = { lineageLabel.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Lineage label") },
            singleLine = true,
        )
        OutlinedTextField(
            value = operatorNote.value,
            onValueChange = { operatorNote.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Operator note") },
        )
        // The lambda reads each .value at click time, so typing does not rebuild it; it is rebuilt
        // only when a state holder, the company id, the photo list or the callback instance
        // changes.
        val onClick: () -> Unit = remember(
            onCreateRackSnapshot,
            companyId,
            parsedPhotos,
            aiConfidence,
            locationId,
            locationName,
            operatorNote,
            aiStatus,
            lineageLabel,
            photoUrlsText,
        ) {
            {
                // Unparseable text, such as "high" or an empty field, becomes 0.0, and the clamp
                // below then sends "1.4" as 1.0 and "-0.2" as 0.0.
                val confidence = aiConfidence.value.toDoubleOrNull() ?: 0.0
                val locId = locationId.value
                val locName = locationName.value
                val reviewSummary = operatorNote.value
                val operatorNotes = operatorNote.value
                // A blank or whitespace-only location id such as "  " is passed as null.
                onCreateRackSnapshot(
                    companyId,
                    locId.ifBlank { null },
                    locName,
                    parsedPhotos,
                    operatorNotes,
                    // A blank operator note falls back to a placeholder review summary.
                    reviewSummary.ifBlank { "Draft review pending for $locName." },
                    aiStatus.value,
                    confidence.coerceIn(0.0, 1.0),
                    lineageLabel.value,
                )
                // The reset runs only after the callback returns; AI status, confidence and
                // lineage label are not cleared, so they carry over into the next capture, while
                // the now-empty name disables the button.
                locationId.value = ""
                locationName.value = ""
                photoUrlsText.value = ""
                operatorNote.value = ""
            }
        }
        // enabled reads locationName.value during composition, so each edit to the name recomposes
        // this button and re-checks the condition.
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = parsedPhotos.isNotEmpty() && locationName.value.isNotBlank(),
        ) { Text("Capture snapshot") }
    }
}
