/*
 * Navigation destination for the sign-in screen, wiring forgot-password and sign-up callbacks to
 * the nav controller.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

private class SignInRoute(
    private val viewModel: SnapRackAppViewModel,
    private val navController: NavHostController,
    private val termsAccepted: State<Boolean>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        SignInScreen(
            model = viewModel,
            termsAccepted = termsAccepted.value,
            onForgotPassword = remember(navController) { { navController.navigate("forgot_password") } },
            onSignUp = remember(navController, termsAccepted) {
                // Holding the State, not its value, makes a tap use acceptance as it is then.
                LaunchTermsAwareSignUpReference(
                    navController = navController,
                    termsAccepted = termsAccepted
                )
            }
        )
    }
}
