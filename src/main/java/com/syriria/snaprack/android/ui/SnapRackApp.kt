/*
 * Shows either the sign-in flow or the main app screen, depending on whether the view model
 * reports a signed-in user, and shows the view model's notices as snackbars. While signed out, a
 * NavHost routes between the welcome, description, terms, sign-in, sign-up and password-reset
 * screens. The terms acceptance flag decides whether the sign-in and sign-up entry points pass
 * through a terms screen first. Each screen is laid out with AuthShell and sends its form input to
 * the shared view model, which owns the busy flag, notices and auth state.
 */
package com.syriria.snaprack.android.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

@Composable
fun SnapRackApp(model: SnapRackAppViewModel = viewModel()) {
    // Both flows are collected with lifecycle awareness, so updates stop while the host is below
    // the STARTED state and resume on return.
    val authUser by model.authUser.collectAsStateWithLifecycle()
    val notice by model.notice.collectAsStateWithLifecycle()
    // Remembered so the same host and its queue are kept across recompositions instead of being
    // recreated each frame.
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on notice, so any new value cancels the running effect and any snackbar it is showing,
    // then starts again with the new message. clearNotice is reached only after showSnackbar
    // returns, which happens once the snackbar is dismissed or times out.
    LaunchedEffect(notice) {
        // A null notice means there is nothing to show, so the effect ends without touching the
        // snackbar host.
        val message = notice ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        model.clearNotice()
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        if (authUser == null) {
            // AuthFlow leaves composition once authUser becomes non-null. Its remembered nav
            // controller is dropped then, so a later sign-out starts again at the welcome route.
            AuthFlow(
                modifier = Modifier.padding(innerPadding),
                model = model,
            )
        } else {
            // Unlike AuthFlow, this branch does not receive the Scaffold's inner padding and fills
            // the whole area.
            RuntimeScaffold(
                modifier = Modifier.fillMaxSize(),
                model = model,
            )
        }
    }
}

@Composable
private fun AuthFlow(
    modifier: Modifier = Modifier,
    model: SnapRackAppViewModel,
) {
    // Remembered within AuthFlow, so the back stack lasts only as long as the signed-out branch is
    // composed.
    val navController = rememberNavController()
    // Each recomposition reads the current value and captures it in the route lambdas below, so a
    // click always uses the latest terms state.
    val termsAccepted by model.termsAccepted.collectAsStateWithLifecycle()
    val termsAcceptedAt by model.termsAcceptedAt.collectAsStateWithLifecycle()

    // Every route change goes through navigate, which pushes a new entry. Back buttons that
    // navigate to description or sign_in add entries rather than popping earlier ones.
    NavHost(
        navController = navController,
        startDestination = "welcome",
        modifier = modifier.fillMaxSize(),
    ) {
        composable("welcome") {
            WelcomeScreen(
                onSignIn = { navController.launchTermsAwareSignIn(termsAccepted) },
                onSignUp = { navController.launchTermsAwareSignUp(termsAccepted) },
                onSeeDescription = { navController.navigate("description") },
            )
        }
        // The primary button's label follows the terms state. With terms not yet accepted it reads
        // "Accept Terms of Use" and leads to terms_sign_in instead of sign_in.
        composable("description") {
            DescriptionScreen(
                primaryActionLabel = if (termsAccepted) "Sign In" else "Accept Terms of Use",
                onPrimaryAction = { navController.launchTermsAwareSignIn(termsAccepted) },
                secondaryActionLabel = "Create Account",
                onSecondaryAction = { navController.launchTermsAwareSignUp(termsAccepted) },
            )
        }
        // Terms routes are reached only when termsAccepted was false at the time of the click.
        // Continue moves on to the matching form route.
        composable("terms_sign_in") {
            TermsScreen(
                model = model,
                termsAccepted = termsAccepted,
                continueLabel = "Sign In",
                onContinue = { navController.navigate("sign_in") },
                onBack = { navController.navigate("description") },
            )
        }
        composable("terms_sign_up") {
            TermsScreen(
                model = model,
                termsAccepted = termsAccepted,
                continueLabel = "Create Account",
                onContinue = { navController.navigate("sign_up") },
                onBack = { navController.navigate("description") },
            )
        }
        // onSignUp goes through the terms check again, so the sign-up form is reached only after
        // the terms have been accepted.
        composable("sign_in") {
            SignInScreen(
                model = model,
                termsAccepted = termsAccepted,
                onForgotPassword = { navController.navigate("forgot_password") },
                onSignUp = { navController.launchTermsAwareSignUp(termsAccepted) },
            )
        }
        composable("sign_up") {
            SignUpScreen(
                model = model,
                termsAccepted = termsAccepted,
                onBack = { navController.navigate("description") },
            )
        }
        // Back navigates forward to sign_in instead of popping, so the sign-in form is shown as a
        // fresh entry.
        composable("forgot_password") {
            ForgotPasswordScreen(
                model = model,
                onBack = { navController.navigate("sign_in") },
            )
        }
    }
}

@Composable
private fun WelcomeScreen(
    onSignIn: () -> Unit,
    onSignUp: () -> Unit,
    onSeeDescription: () -> Unit,
) {
    // The primary "Set up account" button goes to the description route; sign-in and sign-up skip
    // it and go straight to the terms check.
    AuthShell(
        title = "Welcome",
        headline = "Run the route.",
        subtitle = "Inventory, places, invoices, and follow-up stay in one field flow.",
    ) {
        Button(onClick = onSeeDescription, modifier = Modifier.fillMaxWidth()) {
            Text("Set up account")
        }
        OutlinedButton(onClick = onSignIn, modifier = Modifier.fillMaxWidth()) {
            Text("Sign in")
        }
        TextButton(onClick = onSignUp) {
            Text("Create Account")
        }
    }
}

@Composable
private fun DescriptionScreen(
    primaryActionLabel: String,
    onPrimaryAction: () -> Unit,
    secondaryActionLabel: String,
    onSecondaryAction: () -> Unit,
) {
    AuthShell(
        title = "Field work",
        headline = "Map. Stock. Invoice.",
        subtitle = "Sign in with email or Google to continue.",
    ) {
        Button(onClick = onPrimaryAction, modifier = Modifier.fillMaxWidth()) {
            Text(primaryActionLabel)
        }
        OutlinedButton(onClick = onSecondaryAction, modifier = Modifier.fillMaxWidth()) {
            Text(secondaryActionLabel)
        }
    }
}

/**
 * Picks the route from the flag, for example false gives "terms_sign_in" and true gives "sign_in".
 * Both routes must be registered in AuthFlow's NavHost.
 */
internal fun NavHostController.launchTermsAwareSignIn(termsAccepted: Boolean) {
    navigate(if (termsAccepted) "sign_in" else "terms_sign_in")
}

internal fun NavHostController.launchTermsAwareSignUp(termsAccepted: Boolean) {
    navigate(if (termsAccepted) "sign_up" else "terms_sign_up")
}

@Composable
internal fun AuthShell(
    title: String,
    headline: String,
    subtitle: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer column scrolls, so a card taller than the screen stays reachable. Centered
    // arrangement only applies while the content fits.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title is uppercased at display time, so callers pass it in normal case.
        Text(
            text = title.uppercase(),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = headline,
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = subtitle,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(modifier = Modifier.height(24.dp))
        // The caller's content is placed in a card column that gives each child 12dp spacing and
        // full width.
        Card {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }
    }
}

@Composable
internal fun SignInScreen(
    model: SnapRackAppViewModel,
    termsAccepted: Boolean,
    onForgotPassword: () -> Unit,
    onSignUp: () -> Unit,
) {
    // rememberSaveable keeps the typed values across configuration changes and saved-state
    // restores, not just recompositions.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    val authBusy by model.authBusy.collectAsStateWithLifecycle()
    // The safe cast gives null when the composition's context is not an Activity. The Google
    // button is then disabled and its click returns early.
    val activity = LocalContext.current as? Activity

    // The launcher has to be registered during composition, which is why it is created here and
    // only launched from the click handler.
    val googleLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        // A cancelled result without data means the user dismissed the Google picker.
        if (result.resultCode == Activity.RESULT_CANCELED && result.data == null) {
            model.clearNotice()
        } else {
            // Every other outcome, including a cancel that carries data or a success with null
            // data, is passed to the view model as is.
            model.completeGoogleSignIn(result.data)
        }
    }

    AuthShell(
        title = "Sign In",
        headline = "Sign in",
        subtitle = "Sign in with your email or Google account.",
    ) {
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            singleLine = true,
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        // Enabled only when no auth call is running and neither field is blank. Whitespace counts
        // as blank, so an email of "  " keeps the button disabled.
        Button(
            onClick = { model.signIn(email = email, password = password) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !authBusy && email.isNotBlank() && password.isNotBlank(),
        ) {
            // The label object is built with a State that follows the latest authBusy value, and
            // its invoke is called inside the button's content scope.
            with(SignInButtonLabel(authBusy = rememberUpdatedState(authBusy))) { invoke() }
        }
        // prepareGoogleSignIn may return null. In that case no intent is launched and the tap has
        // no visible effect here.
        OutlinedButton(
            onClick = {
                val currentActivity = activity ?: return@OutlinedButton
                model.prepareGoogleSignIn(currentActivity)?.let(googleLauncher::launch)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !authBusy && activity != null,
        ) {
            Text("Sign in with Google")
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onSignUp) {
                Text("Create Account")
            }
            TextButton(onClick = onForgotPassword) {
                Text("Forgot Password?")
            }
        }
        LegalLinksBlock()
    }
}

@Composable
internal fun SignUpScreen(
    model: SnapRackAppViewModel,
    termsAccepted: Boolean,
    onBack: () -> Unit,
) {
    // Each field is saved separately. confirmPassword is used only for the enable check and is
    // never sent to the view model.
    var firstName by rememberSaveable { mutableStateOf("") }
    var lastName by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }
    val authBusy by model.authBusy.collectAsStateWithLifecycle()

    AuthShell(
        title = "Sign Up",
        headline = "Create account",
        subtitle = "Enter your details to create an account.",
    ) {
        OutlinedTextField(
            value = firstName,
            onValueChange = { firstName = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("First Name") },
            singleLine = true,
        )
        OutlinedTextField(
            value = lastName,
            onValueChange = { lastName = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Last Name") },
            singleLine = true,
        )
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            singleLine = true,
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        OutlinedTextField(
            value = confirmPassword,
            onValueChange = { confirmPassword = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Confirm Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        // Requires every field to be non-blank and an exact match between the two passwords. For
        // example "abc" and "abc " do not match, because nothing is trimmed.
        Button(
            onClick = {
                model.signUp(
                    firstName = firstName,
                    lastName = lastName,
                    email = email,
                    password = password,
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !authBusy &&
                firstName.isNotBlank() &&
                lastName.isNotBlank() &&
                email.isNotBlank() &&
                password.isNotBlank() &&
                password == confirmPassword,
        ) {
            with(SignUpButtonLabel(authBusy = rememberUpdatedState(authBusy))) { invoke() }
        }
        LegalLinksBlock()
        TextButton(onClick = onBack) {
            Text("Back")
        }
    }
}

@Composable
internal fun ForgotPasswordScreen(
    model: SnapRackAppViewModel,
    onBack: () -> Unit,
) {
    // The email is sent exactly as typed. Only the blank check below guards it.
    var email by rememberSaveable { mutableStateOf("") }
    val authBusy by model.authBusy.collectAsStateWithLifecycle()

    AuthShell(
        title = "Forgot Password",
        headline = "Reset access",
        subtitle = "Send a reset link to your email.",
    ) {
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            singleLine = true,
        )
        // Disabled while authBusy is true, so a second reset request cannot start until the view
        // model clears the flag.
        Button(
            onClick = { model.sendPasswordReset(email = email) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !authBusy && email.isNotBlank(),
        ) {
            with(ForgotPasswordButtonLabel(authBusy = rememberUpdatedState(authBusy))) { invoke() }
        }
        TextButton(onClick = onBack) {
            Text("Back to Sign In")
        }
        LegalLinksBlock()
    }
}

@Composable
internal fun TermsScreen(
    model: SnapRackAppViewModel,
    termsAccepted: Boolean,
    continueLabel: String,
    onContinue: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    AuthShell(
        title = "Terms",
        headline = "Review terms",
        subtitle = "Please review our Terms of Use to proceed.",
    ) {
        OutlinedButton(
            onClick = { openExternalUrl(context, "https://www.appmaker.example/legal") },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("View Terms of Use")
        }
        OutlinedButton(
            onClick = { openExternalUrl(context, "https://www.appmaker.example/legal/eula/ios") },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Android EULA")
        }
        OutlinedButton(
            onClick = { openExternalUrl(context, "https://www.appmaker.example/contact") },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Contact Us")
        }
        // acceptTerms is called only if the terms were not already accepted. onContinue then runs
        // right away, without waiting for the termsAccepted flow to update.
        Button(
            onClick = {
                if (!termsAccepted) {
                    model.acceptTerms()
                }
                onContinue()
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The label depends on both the current acceptance state and the caller's continue
            // label.
            with(TermsButtonLabel(
                termsAccepted = termsAccepted,
                continueLabel = continueLabel,
            )) { invoke() }
        }
        TextButton(onClick = onBack) {
            Text("Back")
        }
    }
}

@Composable
private fun LegalLinksBlock() {
    val context = LocalContext.current

    // SpaceBetween spreads the three links across the full row width, with the first and last
    // pushed to the edges.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        TextButton(onClick = { openExternalUrl(context, "https://www.appmaker.example/legal") }) {
            Text("Terms of Use")
        }
        TextButton(onClick = { openExternalUrl(context, "https://www.appmaker.example/legal/eula/ios") }) {
            Text("Android EULA")
        }
        TextButton(onClick = { openExternalUrl(context, "https://www.appmaker.example/contact") }) {
            Text("Contact")
        }
    }
}

internal fun openExternalUrl(
    context: Context,
    url: String,
) {
    // FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity, since starting an activity
    // from a non-Activity context without it throws. If no app can handle the URL, startActivity
    // throws ActivityNotFoundException, and the tap does nothing.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // Only ActivityNotFoundException is caught. Any other exception from startActivity propagates
    // to the caller's click handler.
    try {
        context.startActivity(intent)
    } catch (ignored: ActivityNotFoundException) {
    }
}
