/*
 * Robolectric tests for the hidden advanced settings dialog, the Advanced Settings screen and the
 * runtime environment rules behind them. The UI tests launch a signed-up app, act through Compose
 * semantics and call settle after each action so that screenTexts reads the recomposed screen. The
 * dialog is unlocked by seven title taps and reopened by an accelerometer event pushed through
 * Robolectric's shadow SensorManager. Some tests also take the activity's SnapRackAppViewModel to
 * call applyRuntimeEnvironment directly. The last test checks parsing, normalizing and refusal
 * functions without any UI.
 */
package com.syriria.snaprack.android

import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.ViewModelProvider
import com.syriria.snaprack.android.device.screenTexts
import com.syriria.snaprack.android.device.settle
import com.syriria.snaprack.android.runtime.BuildChannel
import com.syriria.snaprack.android.runtime.RuntimeEnvironment
import com.syriria.snaprack.android.runtime.normalizeRuntimeEnvironment
import com.syriria.snaprack.android.runtime.runtimeAvailabilityReason
import com.syriria.snaprack.android.ui.SnapRackAppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AdvancedSettingsTest {
    /**
     * Extracted anew on every read from the application's SensorManager, so a fake sensor added
     * here is the one whose registered listeners later receive the pushed events.
     */
    private val sensors: ShadowSensorManager
        get() = Shadow.extract(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))

    /** Taps the shell's title area (the hidden tap target) the given number of times. */
    private fun ComposeUiTest.tapTitle(times: Int) = repeat(times) { onNodeWithText("Places and coverage").performClick(); settle() }

    /**
     * The dialog counts as open only while some on-screen text equals its section title exactly.
     */
    private fun ComposeUiTest.unlocked(): Boolean = "Runtime environment" in screenTexts()

    @Test
    fun sevenQuickTapsUnlockTheDialogAndAShakeReopensIt() = runComposeUiTest {
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        launchSignedUp()
        // One shake is a single reading of 40 on the z axis delivered to the registered listeners,
        // followed by settle so the dialog can appear before the next check.
        val shake = { sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, 40f)).build()); settle() }

        // This shake comes before any unlock, and the dialog is still closed at the first check
        // below.
        shake()
        tapTitle(6)
        // The pause lets the six earlier taps lapse: the next tap plus five more make only six in
        // a row and leave it locked, and just the seventh unlocks it.
        Thread.sleep(2_600)
        tapTitle(1)
        assertFalse(unlocked())
        tapTitle(5)
        assertFalse(unlocked())
        tapTitle(1)
        assertTrue(unlocked())
        assertTrue("Advanced settings unlocked." in screenTexts())

        // Cancel closes the dialog but the unlock stays in effect, so a later shake opens it again
        // without taps.
        onNodeWithText("Cancel").performClick()
        settle()
        assertFalse(unlocked())
        shake()
        assertTrue(unlocked())
    }

    @Test
    fun dialogOffersOnlyWhatThisBuildAllows() = runComposeUiTest {
        // launchSignedUp returns the activity, whose ViewModelStore supplies the
        // SnapRackAppViewModel used below.
        val activity = launchSignedUp()
        val model = ViewModelProvider.create(activity)[SnapRackAppViewModel::class]
        tapTitle(7)
        // On a production build the dialog names the active environment and still lists all three
        // choices.
        assertTrue(screenTexts().containsAll(listOf("Active: Production (Production build)", "Use dev", "Use staging", "Use production")))

        onNodeWithText("Use dev").performClick()
        settle()
        // Picking dev only marks it as selected and shows the refusal; with no Apply button,
        // nothing can be applied from the dialog.
        assertTrue(screenTexts().containsAll(listOf("Selected: Development", "Production builds can only use production.")))
        assertFalse("Apply" in screenTexts())
        onNodeWithText("Use production").performClick()
        settle()
        assertTrue("Selected: Production" in screenTexts())
        assertFalse("Production builds can only use production." in screenTexts())

        // What applying would answer: a refusal for another environment, "already active" for this one.
        model.applyRuntimeEnvironment(activity, RuntimeEnvironment.Dev)
        // The refusal lands in notice and the runtime environment stays at Production.
        assertEquals("Production builds can only use production." to RuntimeEnvironment.Production, model.notice.value to model.runtimeEnvironment.value)
        model.applyRuntimeEnvironment(activity, RuntimeEnvironment.Production)
        assertEquals("Production is already active.", model.notice.value)
        settle()
        assertFalse(unlocked())
    }

    @Test
    fun rolloutFlagStatusChangesThroughTheViewModel() = runComposeUiTest {
        launchSignedUp()
        onNode(hasText("Advanced Settings") and hasClickAction()).performClick()
        // The flag rows may not exist on the first frame, so each poll settles before reading, and
        // the wait fails after 10 s. Both flags start with status off.
        waitUntil(timeoutMillis = 10_000) { settle(); "AI Rack Summary" in screenTexts() }
        assertEquals(2, screenTexts().count { it == "Status: off" })

        onNode(hasText("AI Rack Summary") and isToggleable()).performClick()
        // The status text changes only once the update completes, so the test waits for it before
        // checking both switches.
        waitUntil(timeoutMillis = 10_000) { settle(); "Status: on" in screenTexts() }
        onNode(hasText("AI Rack Summary") and isToggleable()).assertIsOn()
        onNode(hasText("AI Rack Recommendations") and isToggleable()).assertIsOff()

        // Updating another flag re-checks the defaults; the first flag keeps its status.
        onNode(hasText("AI Rack Recommendations") and isToggleable()).performClick()
        // Two rows reading on means the second update did not reset the first flag.
        waitUntil(timeoutMillis = 10_000) { settle(); screenTexts().count { it == "Status: on" } == 2 }
        onNode(hasText("AI Rack Summary") and isToggleable()).assertIsOn()
    }

    @Test
    fun featureFlagTogglesOnAndOff() = runComposeUiTest {
        launchSignedUp()
        onNode(hasText("Advanced Settings") and hasClickAction()).performClick()
        settle()
        val featureA = onNode(hasText("Feature A") and isToggleable())
        featureA.assertIsOff().performClick()
        settle()
        featureA.assertIsOn().performClick()
        settle()
        featureA.assertIsOff()
        // Feature B stays off after Feature A has been switched on and then off.
        onNode(hasText("Feature B") and isToggleable()).assertIsOff()
    }

    @Test
    fun runtimeRulesNormalizeAliasesAndExplainRefusals() {
        // Wire values are matched after trimming and without regard to case, and aliases map onto
        // environments, as this padded alias does for Dev.
        assertEquals(RuntimeEnvironment.Dev, RuntimeEnvironment.fromWireValue(" Sandbox "))
        assertEquals(listOf(RuntimeEnvironment.Staging, RuntimeEnvironment.Staging), listOf("qa", "TESTING").map(RuntimeEnvironment::fromWireValue))
        // An unrecognized value falls back to Production, and a null build channel to the
        // production channel.
        assertEquals(RuntimeEnvironment.Production, RuntimeEnvironment.fromWireValue("prod-typo"))
        assertEquals(BuildChannel.Production, BuildChannel.fromWireValue(null))

        val productionOnly = listOf(RuntimeEnvironment.Production)
        // The requested environment is kept only when it is in the allowed list; otherwise the
        // result comes from that list, as Staging does when it is the only entry even though the
        // third argument is Production.
        assertEquals(RuntimeEnvironment.Production, normalizeRuntimeEnvironment(RuntimeEnvironment.Dev, productionOnly, RuntimeEnvironment.Production))
        assertEquals(RuntimeEnvironment.Staging, normalizeRuntimeEnvironment(RuntimeEnvironment.Dev, listOf(RuntimeEnvironment.Staging), RuntimeEnvironment.Production))
        assertEquals(RuntimeEnvironment.Dev, normalizeRuntimeEnvironment(RuntimeEnvironment.Dev, RuntimeEnvironment.entries, RuntimeEnvironment.Production))

        assertNull(runtimeAvailabilityReason(BuildChannel.Production, RuntimeEnvironment.Production, productionOnly))
        assertEquals("Dev builds can only use development and staging.",
            runtimeAvailabilityReason(BuildChannel.Dev, RuntimeEnvironment.Production, listOf(RuntimeEnvironment.Dev, RuntimeEnvironment.Staging)))
    }
}
