package com.syriria.snaprack.android

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.syriria.snaprack.android.device.launchApp
import com.syriria.snaprack.android.device.screenTexts
import com.syriria.snaprack.android.device.settle

/** Test helper: launches the app and signs a new account up through the welcome, terms and sign-up screens. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.launchSignedUp(email: String = "driver@example.com", password: String = "secret12"): MainActivity {
    val activity = launchApp()
    // "Create Account" appears as plain text too, so the match is limited to the clickable button.
    onNode(hasText("Create Account") and hasClickAction()).performClick()
    settle()
    onNodeWithText("Accept and Continue").performClick()
    settle()
    // Confirm Password gets the same value, so the sign-up form accepts the pair.
    mapOf("First Name" to "Dana", "Last Name" to "Driver", "Email" to email, "Password" to password, "Confirm Password" to password)
        .forEach { (label, value) -> onNode(hasText(label) and hasSetTextAction()).performTextInput(value) }
    onNode(hasText("Create Account") and hasClickAction()).performClick()
    settle()
    return activity
}

/** Scrolls the node into view when it sits in the scrolling screen body. */
fun SemanticsNodeInteraction.scrolled() =
    if (hasAnyAncestor(hasScrollAction()).matches(fetchSemanticsNode())) performScrollTo() else this

/** The text field with this label, scrolled into view. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.field(label: String) = onNode(hasText(label) and hasSetTextAction()).scrolled()

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitForText(text: String) = waitUntil(timeoutMillis = 10_000) { settle(); text in screenTexts() }

/** Waits for a snackbar notice, then lets it time out so it no longer covers the screen or the tab bar. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitForNotice(text: String) {
    waitForText(text)
    // Five seconds outlast the snackbar's timeout.
    mainClock.advanceTimeBy(5_000)
    settle()
}
