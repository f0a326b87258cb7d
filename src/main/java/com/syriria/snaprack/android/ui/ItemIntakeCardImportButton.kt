/*
 * Shows the import button for intake candidates. A click passes the selected drafts to onImport
 * and then clears the confirm flag, preview bitmap, analysis, selected keys and error. All of
 * these are MutableState holders owned by the caller.
 */
package com.syriria.snaprack.android.ui

import android.graphics.Bitmap
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.syriria.snaprack.android.data.ItemDraft
import com.syriria.snaprack.android.data.ItemIntakeAnalysis

internal class ItemIntakeCardImportButton(
    private val onImport: (List<ItemDraft>) -> Unit,
    private val selectedCandidates: List<ItemDraft>,
    private val selectedKeys: MutableState<List<String>>,
    private val mutationBusy: Boolean,
    private val confirmImport: MutableState<Boolean>,
    private val previewBitmap: MutableState<Bitmap?>,
    private val analysis: MutableState<ItemIntakeAnalysis?>,
    private val analysisError: MutableState<String?>,
    private val analysisBusy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Remembered, so the click lambda is rebuilt only when onImport, the candidate list or the
        // selectedKeys holder changes.
        val onClick: () -> Unit =
            remember(onImport, selectedCandidates, selectedKeys) {
                {
                    // Hand the selection off, then reset the intake state.
                    onImport(selectedCandidates)
                    confirmImport.value = false
                    previewBitmap.value = null
                    analysis.value = null
                    selectedKeys.value = emptyList()
                    analysisError.value = null
                }
            }
        Button(
            onClick = onClick,
            enabled = !analysisBusy.value && !mutationBusy && selectedCandidates.isNotEmpty(),
        ) { ItemIntakeCardButtonLabel(mutationBusy = mutationBusy)(this) }
    }
}
