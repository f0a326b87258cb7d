/*
 * Navigation destination that shows the forgot-password screen backed by the shared view model.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

private class ForgotPasswordRoute(
    private val viewModel: SnapRackAppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        ForgotPasswordScreen(
            model = viewModel,
            onBack = remember(navController) { { navController.popBackStack() } }
        )
    }
}
