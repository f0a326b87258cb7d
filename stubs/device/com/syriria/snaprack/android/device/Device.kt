// Stand-in for the device (its screen): shows an activity's setContent content with Compose's desktop test harness,
// under Robolectric. The start command and the tests launch the app through launchApp.
package com.syriria.snaprack.android.device

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import com.google.firebase.FirebaseApp
import com.syriria.snaprack.android.MainActivity
import com.syriria.snaprack.webservice.SnapRackWebService
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.test.setMain
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The device's main thread. The harness composes on the event-dispatch thread while Android's main looper thread (the
 * test's) waits for it, and takes input on the looper thread: the two take turns as one UI thread, so neither needs
 * a dispatch. Work posted to the main thread runs on Android's main looper, as on a device.
 */
private object DeviceMainDispatcher : MainCoroutineDispatcher() {
    override val immediate: MainCoroutineDispatcher = object : MainCoroutineDispatcher() {
        override val immediate get() = this
        override fun isDispatchNeeded(context: CoroutineContext) =
            Looper.myLooper() != Looper.getMainLooper() && !SwingUtilities.isEventDispatchThread()
        override fun dispatch(context: CoroutineContext, block: Runnable) = DeviceMainDispatcher.dispatch(context, block)
    }
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        Handler(Looper.getMainLooper()).post(block)
    }
}

/** Starts MainActivity against empty in-memory Firebase stand-ins and puts its content on the screen. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
fun ComposeUiTest.launchApp(): MainActivity {
    Dispatchers.setMain(DeviceMainDispatcher)
    SnapRackWebService.ensureStarted()
    FirebaseApp.reset()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    setContent { activity.content() }
    settle()
    return activity
}

/** Runs Android's main looper (ViewModel coroutines) and Compose until both are idle. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.settle() {
    repeat(3) {
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
    }
}

/** The texts on the screen, top to bottom. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.writeScreen(file: File) {
    file.parentFile?.mkdirs()
    ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", file)
}
