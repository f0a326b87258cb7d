/*
 * Shows an Apply button, only when runtime selection is allowed, that asks the view model to
 * switch to the pending runtime environment for the given activity. The pending choice is kept as
 * a wire string and turned back into an environment with fromWireValue on click.
 */
package com.syriria.snaprack.android.ui

import android.app.Activity
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.syriria.snaprack.android.runtime.RuntimeEnvironment

@Composable
internal fun RuntimeEnvironmentApplyButton(
    runtimeSelectionAllowed: Boolean,
    activity: Activity?,
    viewModel: SnapRackAppViewModel,
    pendingRuntimeEnvironment: MutableState<String>,
    runtimeEnvironment: State<RuntimeEnvironment>
) {
    if (runtimeSelectionAllowed) {
        // Keyed on the activity, view model and state holder, so one lambda survives recomposition
        // while still reading the pending value at click time.
        val onApply = remember(activity, viewModel, pendingRuntimeEnvironment) {
            {
                if (activity != null) {
                    viewModel.applyRuntimeEnvironment(
                        activity,
                        RuntimeEnvironment.fromWireValue(
                            value = pendingRuntimeEnvironment.value
                        )
                    )
                }
            }
        }
        // Enabled only with an activity and a pending wire value that differs from the current
        // environment's.
        Button(
            onClick = onApply,
            enabled = activity != null && pendingRuntimeEnvironment.value != runtimeEnvironment.value.wireValue,
            content = { Text("Apply") }
        )
    }
}
