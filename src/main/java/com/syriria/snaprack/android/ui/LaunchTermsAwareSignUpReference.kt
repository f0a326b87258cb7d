/*
 * Callback object that starts sign-up with the terms flag.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal class LaunchTermsAwareSignUpReference(
    private val navController: NavHostController,
    private val termsAccepted: State<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The flag is read at call time, not at construction.
        navController.launchTermsAwareSignUp(termsAccepted.value)
    }
}
