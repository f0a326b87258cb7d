/*
 * Navigation destination showing the terms screen for sign-up with the current acceptance flag and
 * two remembered callbacks.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Terms screen opened from sign-up; same as the sign-in variant except the continue label and back
 * route.
 */
private class SignUpTermsRoute(
    private val viewModel: SnapRackAppViewModel,
    private val navController: NavHostController,
    private val termsAccepted: State<Boolean>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        TermsScreen(
            model = viewModel,
            termsAccepted = termsAccepted.value,
            continueLabel = "Sign Up",
            onBack = remember(navController) { { navController.navigate("sign_up") } },
            onContinue = remember(navController) { { navController.popBackStack() } }
        )
    }
}
