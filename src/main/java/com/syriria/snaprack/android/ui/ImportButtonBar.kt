/*
 * Draws the import button for the chosen location drafts; a click hands them to the caller, then
 * clears confirmation, chosen file, analysis, selection and error so intake starts over, and the
 * button stays disabled during analysis or a mutation.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.syriria.snaprack.android.data.LocationDraft
import com.syriria.snaprack.android.data.LocationIntakeAnalysis

internal class ImportButtonBar(
    private val onImport: (List<LocationDraft>) -> Unit,
    private val selectedCandidates: List<LocationDraft>,
    private val selectedKeys: MutableState<List<String>>,
    private val mutationBusy: Boolean,
    private val confirmImport: MutableState<Boolean>,
    private val selectedFile: MutableState<SelectedLocationIntakeFile?>,
    private val analysis: MutableState<LocationIntakeAnalysis?>,
    private val analysisError: MutableState<String?>,
    private val analysisBusy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Rebuilt only when the callback, candidate list or selection holder changes; the other
        // state holders are captured as they were when it was built.
        val onImportClick = remember(onImport, selectedCandidates, selectedKeys) {
            {
                onImport(selectedCandidates)
                confirmImport.value = false
                selectedFile.value = null
                analysis.value = null
                selectedKeys.value = emptyList()
                analysisError.value = null
            }
        }
        // Example: no analysis, no mutation and two candidates give an enabled button; zero
        // candidates disable it regardless.
        Button(onClick = onImportClick, enabled = !analysisBusy.value && !mutationBusy && selectedCandidates.isNotEmpty(), content = { with(ImportButtonLabel(mutationBusy)) { invoke() } })
    }
}
