/*
 * Labels a runtime environment option as "Use " followed by its wire value.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.syriria.snaprack.android.runtime.RuntimeEnvironment

@Composable
internal fun RowScope.RuntimeEnvironmentOptionLabel(environment: RuntimeEnvironment) {
    Text(
        text = "Use " + environment.wireValue
    )
}
