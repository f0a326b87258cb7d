/*
 * Shows the sign-in choices for the terms step as a column of three buttons, each acting only on
 * the held NavHostController. The terms flag arrives as a State and is read only when Sign in is
 * tapped, so launchTermsAwareSignIn gets the acceptance value current at that tap.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.navigation.NavHostController

internal class AuthFlowTermsContent(
    private val navController: NavHostController,
    private val termsAccepted: State<Boolean>
) {
    /**
     * As an operator extension on ColumnScope, an instance can be run with plain call syntax, such
     * as content(), from inside a column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The key is the State object, not its value, so the lambda survives recompositions
            // and still reads termsAccepted.value at click time. A Boolean captured outside the
            // lambda would stay at whatever it was at composition, because the key would not
            // change.
            Button(onClick = remember(navController, termsAccepted) { { navController.launchTermsAwareSignIn(termsAccepted.value) } }, modifier = Modifier.fillMaxWidth()) {
                Text("Sign in")
            }
            OutlinedButton(onClick = remember(navController) { { navController.navigate("terms_sign_in") } }, modifier = Modifier.fillMaxWidth()) {
                Text("Open full terms")
            }
            TextButton(onClick = remember(navController) { { navController.popBackStack() } }) {
                Text("Back")
            }
        }
    }
}
