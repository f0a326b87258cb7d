/*
 * Navigation destination showing the terms screen with the current acceptance flag and two
 * remembered navigation callbacks.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Terms screen opened from sign-in; differs from the sign-up variant only in its continue label
 * and back route.
 */
private class SignInTermsRoute(
    private val viewModel: SnapRackAppViewModel,
    private val navController: NavHostController,
    private val termsAccepted: State<Boolean>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        TermsScreen(
            model = viewModel,
            termsAccepted = termsAccepted.value,
            continueLabel = "Sign In",
            onBack = remember(navController) { { navController.navigate("sign_in") } },
            onContinue = remember(navController) { { navController.popBackStack() } }
        )
    }
}
