/*
 * Renders a Cancel text button that closes the runtime environment dialog through the view model.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun RuntimeEnvironmentDismissButton(viewModel: SnapRackAppViewModel) {
    // Remembered per view model, so recomposition reuses the same click handler.
    val onDismiss = remember(viewModel) {
        DismissRuntimeEnvironmentOnClick(
            viewModel = viewModel
        )
    }
    TextButton(
        onClick = onDismiss,
        content = { Text("Cancel") }
    )
}
