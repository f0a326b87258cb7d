package com.syriria.snaprack.android

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.syriria.snaprack.android.device.launchApp
import com.syriria.snaprack.android.device.settle

/** Test helper: launches the app and signs a new account up through the welcome, terms and sign-up screens. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.launchSignedUp(email: String = "driver@example.com", password: String = "secret12"): MainActivity {
    val activity = launchApp()
    onNode(hasText("Create Account") and hasClickAction()).performClick()
    settle()
    onNodeWithText("Accept and Continue").performClick()
    settle()
    mapOf("First Name" to "Dana", "Last Name" to "Driver", "Email" to email, "Password" to password, "Confirm Password" to password)
        .forEach { (label, value) -> onNode(hasText(label) and hasSetTextAction()).performTextInput(value) }
    onNode(hasText("Create Account") and hasClickAction()).performClick()
    settle()
    return activity
}
