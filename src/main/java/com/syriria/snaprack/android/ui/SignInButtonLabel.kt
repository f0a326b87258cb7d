/*
 * Supplies the sign-in button label as a RowScope extension for a button's content.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class SignInButtonLabel(private val authBusy: State<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // The busy text matches the reset button's label.
        Text(if (authBusy.value) "Working..." else "Sign In")
    }
}
