/*
 * Robolectric UI tests for the welcome, terms, sign-up, sign-in, Google sign-in, password reset
 * and sign-out flows, plus package-level helpers that other tests here use. The helpers drive the
 * Compose tree by label: tap finds a clickable node, scrolls to it when it sits in a scrollable
 * container, clicks and settles; type enters text; signUp, signIn and signOut chain these from the
 * welcome screen or Profile. Results are checked on screen and, through documents, in Firestore.
 * Started intents and activity results go through Robolectric's shadow activity.
 */
@file:OptIn(ExperimentalTestApi::class)

package com.syriria.snaprack.android

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.google.android.gms.auth.api.signin.AccountChooser
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.syriria.snaprack.android.device.launchApp
import com.syriria.snaprack.android.device.settle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Clicks the button, tab or chip with this label; the title bar, above them all, repeats the current surface's name. */
internal fun ComposeUiTest.tap(label: String) {
    val button = onAllNodes(hasText(label) and hasClickAction()).onLast()
    // performScrollTo fails on a node with no scrollable ancestor, so fixed bars and tabs are
    // clicked without scrolling.
    if (onAllNodes(hasText(label) and hasClickAction() and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) button.performScrollTo()
    button.performClick()
    settle()
}

internal fun ComposeUiTest.type(label: String, value: String) {
    // Always scrolls, so the field must lie in a scrollable container; performTextInput adds to
    // any text already there, which is why tests change a filled field with
    // performTextReplacement.
    onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextInput(value)
}

/** From the welcome screen (terms already accepted) through the sign-up form. */
internal fun ComposeUiTest.signUp(email: String, password: String = "secret12", first: String = "Pat", last: String = "Picker") {
    // Create Account labels both the welcome button that opens the form and the form's submit
    // button, so the same tap is used before and after filling in.
    tap("Create Account")
    // Confirm Password receives the same value so the form accepts the pair.
    mapOf("First Name" to first, "Last Name" to last, "Email" to email, "Password" to password, "Confirm Password" to password)
        .forEach { (label, value) -> type(label, value) }
    tap("Create Account")
}

/** From the welcome screen (terms already accepted) through the sign-in form. */
internal fun ComposeUiTest.signIn(email: String, password: String = "secret12") {
    tap("Sign in")
    type("Email", email)
    type("Password", password)
    tap("Sign In")
}

/** The password field with this label shows its text masked. */
private fun ComposeUiTest.assertMasked(label: String) {
    onNode(hasText(label) and hasSetTextAction()).assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password))
}

internal fun ComposeUiTest.signOut() {
    tap("Profile")
    tap("Sign out")
}

/**
 * get().result reads the task's result at once, so the query must have completed by then; an
 * unfinished task makes getResult throw.
 */
internal fun documents(collection: String, field: String, value: Any) =
    FirebaseFirestore.getInstance(FirebaseApp.getInstance()).collection(collection).whereEqualTo(field, value).get().result.documents

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @Test
    fun welcomeDescriptionAndTermsAcceptanceSurviveARestart() {
        runComposeUiTest {
            launchApp()
            tap("Set up account")
            onNodeWithText("Map. Stock. Invoice.").assertExists()
            tap("Create Account")
            // The terms screen, accepted, as it gives way to the sign-up form.
            mainClock.autoAdvance = false
            onNode(hasText("Accept and Continue") and hasClickAction()).performClick()
            mainClock.advanceTimeByFrame()
            onNodeWithText("Continue to Create Account").assertExists()
            mainClock.autoAdvance = true
            settle()
            onNodeWithText("Confirm Password").assertExists()
        }
        // The app started again: the terms stay accepted, so sign-in opens without the terms screen.
        runComposeUiTest {
            launchApp()
            tap("Sign in")
            onNodeWithText("Sign in with Google").assertExists()
        }
    }

    @Test
    fun signUpCreatesAccountProfileCompanyAndFlags() = runComposeUiTest {
        launchApp()
        tap("Create Account")
        tap("Accept and Continue")
        mapOf("First Name" to "Dana", "Last Name" to "Driver", "Email" to "dana@example.com", "Password" to "secret12", "Confirm Password" to "secret13")
            .forEach { (label, value) -> type(label, value) }
        // Mismatched passwords keep the submit button disabled until the confirmation is replaced
        // with the matching value.
        onNode(hasText("Create Account") and hasClickAction()).assertIsNotEnabled()
        listOf("Password", "Confirm Password").forEach { assertMasked(it) }
        onNode(hasText("Confirm Password") and hasSetTextAction()).performTextReplacement("secret12")
        tap("Create Account")
        onNodeWithText("Account created.").assertExists()
        onNodeWithText("Profile").assertExists()
        // The profile found by email gives the user id that the other collections refer to.
        val uid = documents("profiles", "email", "dana@example.com").single().id
        // The company name here is the entered first and last name followed by 's Ops; the
        // membership makes the user owner, and two rollout flags are filed under company- followed
        // by the user id.
        assertEquals("Dana Driver's Ops", documents("companies", "createdBy", uid).single().getString("name"))
        assertEquals("owner", documents("memberships", "userId", uid).single().getString("role"))
        assertEquals(2, documents("rolloutFlags", "companyId", "company-$uid").size)
    }

    @Test
    fun signUpFailsWithTheServiceMessageForAWeakPasswordOrAUsedEmail() = runComposeUiTest {
        launchSignedUp()
        // Signing out first brings back the welcome screen the signUp helper starts from.
        signOut()
        signUp("new@example.com", password = "12345")
        // The auth service's error text is shown as is, and the form stays open.
        onNodeWithText("The given password is invalid. [ Password should be at least 6 characters ]").assertExists()
        onNodeWithText("Confirm Password").assertExists()
        // Back returns to the welcome screen so the second signUp starts over, this time with an
        // address that is already registered.
        tap("Back")
        signUp("driver@example.com")
        onNodeWithText("The email address is already in use by another account.").assertExists()
        onNodeWithText("Confirm Password").assertExists()
    }

    @Test
    fun signInWithPasswordAndAWrongPassword() = runComposeUiTest {
        launchSignedUp()
        signOut()
        signIn("driver@example.com", "wrong1")
        onNodeWithText("The password is invalid or the user does not have a password.").assertExists()
        // A failed sign-in stays on the sign-in screen with the password field still masked.
        onNodeWithText("Sign in with Google").assertExists()
        assertMasked("Password")
        onNode(hasText("Password") and hasSetTextAction()).performTextReplacement("secret12")
        tap("Sign In")
        onNodeWithText("Signed in.").assertExists()
        onNodeWithText("Profile").assertExists()
    }

    @Test
    fun googleSignInThroughTheAccountChooserAndItsCancels() = runComposeUiTest {
        val activity = launchApp()
        tap("Sign in")
        tap("Accept and Continue")
        // Each call taps the Google button, takes the activity started for a result, checks that
        // it targets AccountChooser and feeds the given result back to the activity.
        fun chooserAnswers(resultCode: Int, data: Intent?) {
            tap("Sign in with Google")
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(AccountChooser::class.java.name, chooser.component?.className)
            shadowOf(activity).receiveResult(chooser, resultCode, data)
            settle()
        }
        // A cancel that carries an Intent shows a cancel notice, while a cancel with null data
        // shows none and leaves the sign-in screen in place.
        chooserAnswers(Activity.RESULT_CANCELED, Intent())
        onNodeWithText("Google sign-in was canceled.").assertExists()
        chooserAnswers(Activity.RESULT_CANCELED, null)
        onNodeWithText("Google sign-in was canceled.").assertDoesNotExist()
        onNodeWithText("Sign in with Google").assertExists()
        chooserAnswers(Activity.RESULT_OK, AccountChooser.resultFor("gina@example.com"))
        onNodeWithText("Signed in with Google.").assertExists()
        // The profile created for the chosen account records its own company as the active company
        // name.
        assertEquals("gina's Ops", documents("profiles", "email", "gina@example.com").single().getString("activeCompanyName"))
    }

    @Test
    fun passwordResetForAKnownAndAnUnknownEmail() = runComposeUiTest {
        launchSignedUp()
        signOut()
        tap("Sign in")
        tap("Forgot Password?")
        type("Email", "driver@example.com")
        tap("Send Reset Email")
        onNodeWithText("Password reset email sent.").assertExists()
        // The same form is reused with a replaced address; an unknown one gets the service's
        // no-user message.
        onNode(hasText("Email") and hasSetTextAction()).performTextReplacement("nobody@example.com")
        tap("Send Reset Email")
        onNodeWithText("There is no user record corresponding to this identifier. The user may have been deleted.").assertExists()
    }

    @Test
    fun signOutFromTheProfileReturnsToTheWelcomeScreen() = runComposeUiTest {
        launchSignedUp()
        signOut()
        onNodeWithText("Signed out.").assertExists()
        // Run the route. is welcome-screen text, so its presence shows the app went back there.
        onNodeWithText("Run the route.").assertExists()
    }

    @Test
    fun legalLinksOpenTheirPages() = runComposeUiTest {
        val activity = launchApp()
        tap("Sign in")
        tap("Accept and Continue")
        mapOf(
            "Terms of Use" to "https://www.appmaker.example/legal",
            "Android EULA" to "https://www.appmaker.example/legal/eula/ios",
            "Contact" to "https://www.appmaker.example/contact",
        ).forEach { (label, url) ->
            tap(label)
            // nextStartedActivity takes intents off the queue one at a time, so each pass checks
            // the intent its own tap started.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, intent.action to intent.dataString)
        }
    }
}
