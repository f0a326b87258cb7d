/*
 * Renders the analyze button's text from a shared busy flag, switching to the in-progress text
 * whenever that state reads true.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AnalyzeButtonLabel(
    private val analysisBusy: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(text = if (analysisBusy.value) "Analyzing..." else "Analyze file")
    }
}
