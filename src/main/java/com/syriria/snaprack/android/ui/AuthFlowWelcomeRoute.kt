/*
 * Builds the welcome screen of the sign-in flow as an AuthShell with fixed title, headline and
 * subtitle text, around three buttons that go to account setup, sign-in or the full terms. Its
 * invoke takes the AnimatedContentScope receiver and NavBackStackEntry argument that a Navigation
 * Compose destination's content lambda receives, so a destination can call it. As in the terms
 * content, termsAccepted is a State shared with the creator and is read only on click.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class AuthFlowWelcomeRoute(
    private val navController: NavHostController,
    private val termsAccepted: State<Boolean>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        AuthShell(
            title = "Welcome",
            headline = "Run the route.",
            subtitle = "Inventory, places, invoices, and follow-up stay in one field flow."
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Keyed only on navController because this lambda reads no state; setup starts at
                // the "description" route.
                Button(onClick = remember(navController) { { navController.navigate("description") } }, modifier = Modifier.fillMaxWidth()) {
                    Text("Set up account")
                }
                // Makes the same call as the terms content's Sign in button, so both screens pass
                // the acceptance value read at the moment of the tap rather than at composition.
                OutlinedButton(onClick = remember(navController, termsAccepted) { { navController.launchTermsAwareSignIn(termsAccepted.value) } }, modifier = Modifier.fillMaxWidth()) {
                    Text("Sign in")
                }
                // Leads to the same "terms_sign_in" route as the terms content's Open full terms
                // button.
                TextButton(onClick = remember(navController) { { navController.navigate("terms_sign_in") } }, modifier = Modifier.align(Alignment.Start)) {
                    Text("Full terms")
                }
            }
        }
    }
}
