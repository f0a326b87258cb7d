/*
 * Supplies the reset button label as a RowScope extension for a button's content.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class ForgotPasswordButtonLabel(private val authBusy: State<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading the State here recomposes the label when busy flips.
        Text(if (authBusy.value) "Working..." else "Send Reset Email")
    }
}
