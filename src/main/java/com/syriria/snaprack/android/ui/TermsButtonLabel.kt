/*
 * Renders a terms button's text from two values fixed at construction.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TermsButtonLabel(
    private val termsAccepted: Boolean,
    private val continueLabel: String,
) {
    @Composable
    operator fun RowScope.invoke() {
        // termsAccepted is a plain Boolean, not State, so only a new instance changes this text.
        Text(if (termsAccepted) "Continue to $continueLabel" else "Accept and Continue")
    }
}
