// The start command's entry (device stand-in): launches MainActivity under Robolectric, writes the first screen to
// target/screen.png and prints the texts on it.
package com.syriria.snaprack.android.device

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartScreen {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun start() = runComposeUiTest {
        launchApp()
        writeScreen(File("target/screen.png"))
        println(screenTexts().joinToString("\n"))
    }
}

fun main() {
    val result = JUnitCore.runClasses(StartScreen::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
