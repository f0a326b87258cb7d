/*
 * Launches the app without signing in and checks that the first screen is the welcome screen,
 * recognized by its tagline and its account setup button.
 */
package com.syriria.snaprack.android

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.syriria.snaprack.android.device.launchApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnTheWelcomeScreen() = runComposeUiTest {
        launchApp()
        onNodeWithText("Run the route.").assertExists()
        onNodeWithText("Set up account").assertExists()
    }
}
