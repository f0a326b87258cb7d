/*
 * Renders a navigation destination as the shared auth shell with fixed title, headline and
 * subtitle text, placing terms content in the shell's content slot.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

private class AuthShellRoute(
    private val navController: NavHostController,
    private val termsAccepted: State<Boolean>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(
        backStackEntry: NavBackStackEntry
    ) {
        AuthShell(
            title = "Field work",
            headline = "Map. Stock. Invoice.",
            subtitle = "Sign in with email or Google to continue.",
            content = {
                with(AuthFlowTermsContent(
                    navController = navController,
                    termsAccepted = termsAccepted
                )) { invoke() }
            }
        )
    }
}
