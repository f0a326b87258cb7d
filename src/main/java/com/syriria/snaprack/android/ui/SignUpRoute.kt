/*
 * Navigation destination for the sign-up screen, passing the current terms flag and a back action.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

private class SignUpRoute(
    private val viewModel: SnapRackAppViewModel,
    private val navController: NavHostController,
    private val termsAccepted: State<Boolean>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        SignUpScreen(
            model = viewModel,
            termsAccepted = termsAccepted.value,
            onBack = remember(navController) { { navController.popBackStack() } }
        )
    }
}
