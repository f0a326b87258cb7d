/*
 * Shows a card that takes a photo from the system picker or the camera, sends it for analysis and
 * lets the user choose which detected items to import. A picked photo is decoded, then any photo
 * is scaled so its longest edge is at most 1600 px and JPEG-encoded before `onAnalyze` receives
 * the bytes together with a callback. When the callback reports success, each detected `ItemDraft`
 * becomes a candidate keyed by its index and normalized fields, and every candidate starts out
 * selected. Candidate rows toggle keys in one shared list state, and the card derives the selected
 * drafts from that list. The confirm dialog passes those drafts to `onImport` and then clears the
 * analysis and the selection.
 */
package com.syriria.snaprack.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syriria.snaprack.android.data.ItemDraft
import com.syriria.snaprack.android.data.ItemIntakeAnalysis
import java.io.ByteArrayOutputStream

/**
 * `onAnalyze` may call its callback later, and the callback writes this composable's state
 * directly. `enabled` gates the photo buttons and both import buttons.
 */
@Composable
fun ItemIntakeCard(
    modifier: Modifier = Modifier,
    enabled: Boolean,
    onAnalyze: (ByteArray, (Result<ItemIntakeAnalysis>) -> Unit) -> Unit,
    onImport: (List<ItemDraft>) -> Unit,
    onLoadCandidate: (ItemDraft) -> Unit,
) {
    // Only the picker path uses this, for the content resolver that `ImageDecoder` reads the
    // chosen URI through.
    val context = LocalContext.current
    var selectedBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var analysis by remember { mutableStateOf<ItemIntakeAnalysis?>(null) }
    var analyzing by remember { mutableStateOf(false) }
    var analysisError by remember { mutableStateOf<String?>(null) }
    // Counts analysis requests, so a result that returns after a newer photo was chosen is dropped.
    var analysisRequest by remember { mutableStateOf(0) }
    // The list is held as a `MutableState` object so candidate rows can write it themselves.
    // Because it is saveable, the selection outlives recreation, while `analysis` is only
    // remembered.
    val selectedKeysState = rememberSaveable { mutableStateOf(emptyList<String>()) }
    var selectedKeys by selectedKeysState
    var showConfirmImport by remember { mutableStateOf(false) }

    val pickImageLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri ->
            if (uri != null) {
                // Only decoding is wrapped here. If decoding fails, only the error text is set:
                // the previous analysis, the selection and any pending request stay as they were.
                runCatching {
                    loadBitmapFromUri(context, uri)
                }.onSuccess { bitmap ->
                    selectedBitmap = bitmap
                    analysis = null
                    selectedKeys = emptyList()
                    analysisError = null
                    analyzing = true
                    // Only the latest photo's result sets the shown analysis and clears the
                    // analyzing flag; an older photo's result that returns later is ignored.
                    val request = ++analysisRequest
                    onAnalyze(bitmapToAnalysisBytes(bitmap)) { result ->
                        if (request != analysisRequest) return@onAnalyze
                        analyzing = false
                        result.onSuccess { itemAnalysis ->
                            analysis = itemAnalysis
                            // After a successful analysis every candidate is selected. The keys
                            // are built the same way as in `candidates` below, so they match those
                            // entries.
                            selectedKeys = itemAnalysis.items.mapIndexed { index, item ->
                                candidateKey(item, index)
                            }
                        }.onFailure { throwable ->
                            analysisError = throwable.message ?: "Image analysis failed."
                        }
                    }
                }.onFailure { throwable ->
                    analysisError = throwable.message ?: "Failed to load the selected image."
                }
            }
        },
    )

    // The camera contract returns a bitmap directly, or null when the user cancels. After that,
    // this path repeats the picker's reset-and-analyze steps without a decode step.
    val captureLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicturePreview(),
        onResult = { bitmap: Bitmap? ->
            if (bitmap != null) {
                selectedBitmap = bitmap
                analysis = null
                selectedKeys = emptyList()
                analysisError = null
                analyzing = true
                // Both launchers share this counter, so a camera photo also makes a pending picker
                // result stale, and the reverse.
                val request = ++analysisRequest
                onAnalyze(bitmapToAnalysisBytes(bitmap)) { result ->
                    if (request != analysisRequest) return@onAnalyze
                    analyzing = false
                    result.onSuccess { itemAnalysis ->
                        analysis = itemAnalysis
                        selectedKeys = itemAnalysis.items.mapIndexed { index, item ->
                            candidateKey(item, index)
                        }
                    }.onFailure { throwable ->
                        analysisError = throwable.message ?: "Image analysis failed."
                    }
                }
            }
        },
    )

    // Recomputed only when `analysis` changes. Each entry pairs a candidate's key with its draft,
    // in the order the analysis returned them.
    val candidates = remember(analysis) {
        (analysis?.items ?: emptyList()).mapIndexed { index, item ->
            candidateKey(item, index) to item
        }
    }
    // Walks `candidates`, not `selectedKeys`, so the result keeps detection order, and saved keys
    // that match no current candidate are never counted. For example, keys for candidates 0 and 2
    // yield drafts 0 and 2 in that order.
    val selectedCandidates = remember(candidates, selectedKeys) {
        candidates
            .filter { (key, _) -> key in selectedKeys }
            .map { (_, item) -> item }
    }

    Card(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Splitter and bulk intake")
            if (candidates.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each row gets the whole selection state and can add or remove only its own
                    // key.
                    candidates.forEach { (key, item) ->
                        Card(modifier = Modifier.fillMaxWidth()) {
                            ItemIntakeCardCandidateContent(
                                key = key,
                                selectedKeys = selectedKeysState,
                                draft = item,
                                onLoadCandidate = onLoadCandidate,
                            )
                        }
                    }
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(
                    onClick = {
                        pickImageLauncher.launch(
                            PickVisualMediaRequest(
                                ActivityResultContracts.PickVisualMedia.ImageOnly,
                            ),
                        )
                    },
                    enabled = enabled,
                ) {
                    Text("Choose Photo")
                }
                OutlinedButton(
                    onClick = {
                        captureLauncher.launch(null)
                    },
                    enabled = enabled,
                ) {
                    Text("Camera")
                }
                // Counts only keys that match a current candidate, not the raw size of the key
                // list.
                Text("${selectedCandidates.size} selected")
            }
            // Both failure paths set this text: a failed decode and a failed analysis. A new photo
            // or an import clears it.
            if (!analysisError.isNullOrBlank()) {
                Text(analysisError!!)
            }
            if (analyzing) {
                Text("Analyzing image…")
            }
            // Analysis comments appear only when present and not blank.
            analysis?.analysisDetails?.comments?.takeIf { it.isNotBlank() }?.let { Text(it) }
            // With no analysis the button is always disabled. Once an analysis exists, the button
            // also needs a non-empty selection and no analysis in progress.
            if (analysis == null) {
                Button(
                    onClick = {},
                    enabled = false,
                ) {
                    Text("Import Selected")
                }
            } else {
                Button(
                    onClick = { showConfirmImport = true },
                    enabled = enabled && selectedCandidates.isNotEmpty() && !analyzing,
                ) {
                    Text("Import Selected")
                }
            }
        }
    }

    // The dialog reads `selectedCandidates` each time it recomposes, so its count follows later
    // checkbox changes. For example, 1 gives "1 detected item" and 3 gives "3 detected items".
    if (showConfirmImport) {
        AlertDialog(
            onDismissRequest = { showConfirmImport = false },
            title = { Text("Import selected items?") },
            text = {
                Text(
                    "This will import ${selectedCandidates.size} detected item${if (selectedCandidates.size == 1) "" else "s"} into the shared catalog.",
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        showConfirmImport = false
                        onImport(selectedCandidates)
                        selectedBitmap = null
                        analysis = null
                        selectedKeys = emptyList()
                        analysisError = null
                    },
                    enabled = enabled && !analyzing,
                ) {
                    Text("Confirm Import")
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmImport = false }) {
                    Text("Cancel")
                }
            },
        )
    }
}

/**
 * One detected candidate: its checkbox writes the shared selection, "Edit" hands the draft over.
 */
@Composable
internal fun ItemIntakeCardCandidateContent(
    key: String,
    selectedKeys: MutableState<List<String>>,
    draft: ItemDraft,
    onLoadCandidate: (ItemDraft) -> Unit,
) {
    // The Edit callback captures this row's draft, and the details show the name plus each code
    // that is present and not blank.
    IntakeCandidateRow(key, selectedKeys, onEdit = { onLoadCandidate(draft) }) {
        Text(draft.name)
        draft.gtin?.takeIf { it.isNotBlank() }?.let { Text("GTIN: $it") }
        draft.upc?.takeIf { it.isNotBlank() }?.let { Text("UPC: $it") }
        draft.internalCode?.takeIf { it.isNotBlank() }?.let {
            Text("Internal: $it")
        }
    }
}

/**
 * A detected candidate's row, for items and locations alike: a checkbox that adds or removes its
 * key from the shared selection, the candidate's details, and "Edit".
 */
@Composable
internal fun IntakeCandidateRow(
    key: String,
    selectedKeys: MutableState<List<String>>,
    onEdit: () -> Unit,
    details: @Composable ColumnScope.() -> Unit,
) {
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each change stores a new list rather than changing the old one, so state readers see the
        // update. `minus` removes one occurrence, and `plus` runs only when the box was unchecked,
        // so the list holds each key at most once.
        Checkbox(
            checked = key in selectedKeys.value,
            onCheckedChange = { checked ->
                selectedKeys.value = if (checked) {
                    selectedKeys.value + key
                } else {
                    selectedKeys.value - key
                }
            },
        )
        // The weight gives the details all the leftover width, which keeps "Edit" at the end of
        // the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            content = details,
        )
        TextButton(onClick = onEdit) {
            Text("Edit")
        }
    }
}

/**
 * The index prefix keeps identical drafts apart. For example, two drafts named " Red Mug " with
 * UPC "0123" and no other codes become "0|red mug||0123|" and "1|red mug||0123|". A missing code
 * leaves an empty field between the bars.
 */
private fun candidateKey(item: ItemDraft, index: Int): String {
    return listOf(
        index.toString(),
        item.name.trim().lowercase(),
        item.internalCode?.trim()?.lowercase().orEmpty(),
        item.upc?.trim()?.lowercase().orEmpty(),
        item.gtin?.trim()?.lowercase().orEmpty(),
    ).joinToString("|")
}

/**
 * `ImageDecoder` needs API 28. Any exception it throws reaches the caller's `runCatching`.
 */
private fun loadBitmapFromUri(context: Context, uri: Uri): Bitmap {
    val source = ImageDecoder.createSource(context.contentResolver, uri)
    return ImageDecoder.decodeBitmap(source)
}

/**
 * Scales first and then encodes as JPEG at quality 82, so the bytes sent for analysis come from an
 * image whose longest edge is at most 1600 px.
 */
private fun bitmapToAnalysisBytes(bitmap: Bitmap): ByteArray {
    val scaled = scaleBitmapForAnalysis(bitmap)
    val output = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, 82, output)
    return output.toByteArray()
}

/**
 * For example, a 4000×3000 bitmap gets a ratio of 0.4 and becomes 1600×1200. A 1600×900 bitmap is
 * returned unchanged, because its longest edge equals the limit. For 10000×5, the height rounds
 * down to 0 and is raised to 1.
 */
private fun scaleBitmapForAnalysis(bitmap: Bitmap, maxDimension: Int = 1600): Bitmap {
    val longestEdge = maxOf(bitmap.width, bitmap.height)
    if (longestEdge <= maxDimension) return bitmap
    val ratio = maxDimension.toFloat() / longestEdge.toFloat()
    val width = (bitmap.width * ratio).toInt().coerceAtLeast(1)
    val height = (bitmap.height * ratio).toInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(bitmap, width, height, true)
}
