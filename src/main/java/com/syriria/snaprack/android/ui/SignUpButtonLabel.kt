/*
 * Renders the sign-up button's text, showing a busy label while authBusy is true.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class SignUpButtonLabel(
    private val authBusy: State<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading value here recomposes the label whenever authBusy flips.
        Text(if (authBusy.value) "Working..." else "Create Account")
    }
}
