package com.syriria.snaprack.android.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syriria.snaprack.android.data.LocationDraft
import com.syriria.snaprack.android.data.LocationIntakeAnalysis

/**
 * The location sibling of ItemIntakeCard: analyze pasted text or a chosen document, tick the
 * detected candidates, and import them after a confirmation.
 */
@Composable
fun LocationIntakeCard(
    modifier: Modifier = Modifier,
    mutationBusy: Boolean,
    onAnalyzeText: (String, (Result<LocationIntakeAnalysis>) -> Unit) -> Unit,
    onAnalyzeFile: (
        fileName: String,
        contentType: String,
        bytes: ByteArray,
        onComplete: (Result<LocationIntakeAnalysis>) -> Unit,
    ) -> Unit,
    onImport: (List<LocationDraft>) -> Unit,
    onLoadCandidate: (LocationDraft) -> Unit,
) {
    val context = LocalContext.current
    var sourceText by remember { mutableStateOf("") }
    val selectedFile = remember { mutableStateOf<SelectedLocationIntakeFile?>(null) }
    val analysis = remember { mutableStateOf<LocationIntakeAnalysis?>(null) }
    val analysisBusy = remember { mutableStateOf(false) }
    val analysisError = remember { mutableStateOf<String?>(null) }
    // The ticked keys survive recreation through rememberSaveable, but the analysis does not.
    // After recreation the candidates list is empty, so nothing counts as selected until a new
    // analysis runs.
    val selectedKeys = rememberSaveable { mutableStateOf(emptyList<String>()) }
    val confirmImport = remember { mutableStateOf(false) }

    // Both analyses clear the previous result first, so checkboxes never carry over onto new
    // candidates; every detected location starts out selected.
    fun startAnalysis(request: ((Result<LocationIntakeAnalysis>) -> Unit) -> Unit) {
        analysis.value = null
        selectedKeys.value = emptyList()
        analysisError.value = null
        // Busy is set before the request starts. If the request completes synchronously, its
        // callback then clears busy last instead of being overwritten.
        analysisBusy.value = true
        request { result ->
            analysisBusy.value = false
            result.onSuccess { locationAnalysis ->
                analysis.value = locationAnalysis
                // These keys use the same candidateKey and index as the candidates list below, so
                // they match entry for entry and every candidate starts ticked.
                selectedKeys.value = locationAnalysis.locations.mapIndexed { index, draft ->
                    candidateKey(draft, index)
                }
            }.onFailure { throwable ->
                analysisError.value = throwable.message ?: "Location analysis failed."
            }
        }
    }

    val pickFileLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri ->
            if (uri != null) {
                // Any throw while reading is caught here, including the error() for an unreadable
                // stream. On failure the previously chosen file and analysis stay as they were.
                runCatching {
                    readLocationIntakeFile(context, uri)
                }.onSuccess { file ->
                    selectedFile.value = file
                    // A newly chosen file drops the old result and ticks. The pasted text is left
                    // untouched.
                    analysis.value = null
                    selectedKeys.value = emptyList()
                    analysisError.value = null
                }.onFailure { throwable ->
                    analysisError.value = throwable.message ?: "Failed to read the selected file."
                }
            }
        },
    )

    // Rebuilt only when a different analysis instance is set, so keys stay stable while boxes are
    // ticked.
    val candidates = remember(analysis.value) {
        (analysis.value?.locations ?: emptyList()).mapIndexed { index, draft ->
            candidateKey(draft, index) to draft
        }
    }
    // The filter runs over candidates, so the selection keeps analysis order, not the order in
    // which boxes were ticked.
    val selectedCandidates = remember(candidates, selectedKeys.value) {
        candidates
            .filter { (key, _) -> key in selectedKeys.value }
            .map { (_, draft) -> draft }
    }

    Card(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Location intake")
            OutlinedTextField(
                value = sourceText,
                onValueChange = { sourceText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Paste addresses or a location list") },
                minLines = 3,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(
                    onClick = { startAnalysis { onComplete -> onAnalyzeText(sourceText, onComplete) } },
                    enabled = !mutationBusy && !analysisBusy.value && sourceText.isNotBlank(),
                ) {
                    Text("Analyze text")
                }
                // Any document type can be picked; the MIME type sent for analysis comes from the
                // content resolver.
                OutlinedButton(
                    onClick = { pickFileLauncher.launch(arrayOf("*/*")) },
                    enabled = !mutationBusy && !analysisBusy.value,
                ) {
                    Text("Choose File")
                }
                Text("${selectedCandidates.size} selected")
            }
            selectedFile.value?.let { file ->
                Text(file.fileName)
                Button(
                    onClick = {
                        startAnalysis { onComplete ->
                            onAnalyzeFile(file.fileName, file.mimeType, file.fileBytes, onComplete)
                        }
                    },
                    enabled = !mutationBusy && !analysisBusy.value,
                    content = { with(AnalyzeButtonLabel(analysisBusy)) { invoke() } },
                )
            }
            // The service's comment on the analysis; it also explains an empty result.
            analysis.value?.analysisDetails?.comments?.takeIf { it.isNotBlank() }?.let { Text(it) }
            if (candidates.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    candidates.forEach { (key, draft) ->
                        Card(modifier = Modifier.fillMaxWidth()) {
                            LocationIntakeCardItemContent(key, selectedKeys, draft, onLoadCandidate)
                        }
                    }
                }
            }
            analysisError.value?.takeIf { it.isNotBlank() }?.let { Text(it) }
            if (analysisBusy.value) {
                Text("Analyzing locations…")
            }
            // Import needs a finished analysis and at least one ticked candidate. The dialog text
            // then reads "1 detected location" or, for 3, "3 detected locations".
            Button(
                onClick = { confirmImport.value = true },
                enabled = analysis.value != null && !mutationBusy && !analysisBusy.value && selectedCandidates.isNotEmpty(),
                content = { with(ImportSelectedLabel(mutationBusy, selectedCandidates)) { invoke() } },
            )
        }
    }

    if (confirmImport.value) {
        AlertDialog(
            onDismissRequest = { confirmImport.value = false },
            title = { Text("Import selected locations?") },
            text = {
                Text(
                    "This will import ${selectedCandidates.size} detected location${if (selectedCandidates.size == 1) "" else "s"} into the shared location list.",
                )
            },
            confirmButton = {
                ImportButtonBar(
                    onImport = onImport,
                    selectedCandidates = selectedCandidates,
                    selectedKeys = selectedKeys,
                    mutationBusy = mutationBusy,
                    confirmImport = confirmImport,
                    selectedFile = selectedFile,
                    analysis = analysis,
                    analysisError = analysisError,
                    analysisBusy = analysisBusy,
                )()
            },
            dismissButton = {
                TextButton(onClick = { confirmImport.value = false }) {
                    Text("Cancel")
                }
            },
        )
    }
}

/**
 * Keys start with the list index, so two detected locations with identical name and address still
 * get distinct keys; the other parts are trimmed and lowercased.
 */
private fun candidateKey(draft: LocationDraft, index: Int): String {
    // Example: index 2, name " Depot A ", line1 "1 Main St", city "Austin", postal "78701" gives
    // "2|depot a|1 main st|austin|78701". State and country are not part of the key.
    return listOf(
        index.toString(),
        draft.name.trim().lowercase(),
        draft.address.line1.trim().lowercase(),
        draft.address.city.trim().lowercase(),
        draft.address.postalCode.trim().lowercase(),
    ).joinToString("|")
}

/** Reads the picked document's display name, MIME type and bytes through the content resolver. */
private fun readLocationIntakeFile(context: Context, uri: Uri): SelectedLocationIntakeFile {
    val resolver = context.contentResolver
    // A null display name from the cursor also falls through, to the last path segment and then to
    // "locations".
    val fileName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: uri.lastPathSegment ?: "locations"
    // The whole document is read into memory. A null stream throws here, and the picker callback
    // turns that into the error text.
    val fileBytes = resolver.openInputStream(uri)?.use { it.readBytes() }
        ?: error("The selected file could not be read.")
    // With no resolvable type, the bytes are sent as "application/octet-stream".
    return SelectedLocationIntakeFile(
        fileName = fileName,
        mimeType = resolver.getType(uri) ?: "application/octet-stream",
        fileBytes = fileBytes,
    )
}
