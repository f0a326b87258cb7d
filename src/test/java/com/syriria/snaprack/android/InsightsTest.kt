/*
 * Robolectric tests for the Insights, Entities and Operations surfaces and for the next-step
 * suggestion rule. Most tests launch a signed-up app, take the activity's SnapRackAppViewModel and
 * change data through it, by createLocation, createItem, createRackSnapshot or by setting messages
 * directly. Each change is then awaited by polling until its text shows on screen. The last test
 * calls computeNextActionSuggestion directly on hand-built UserActionEvent lists.
 */
package com.syriria.snaprack.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.ViewModelProvider
import com.syriria.snaprack.android.data.GeoPointValue
import com.syriria.snaprack.android.data.ItemDraft
import com.syriria.snaprack.android.data.LocationAddress
import com.syriria.snaprack.android.data.LocationDraft
import com.syriria.snaprack.android.data.MessageThread
import com.syriria.snaprack.android.data.RackSnapshotPhoto
import com.syriria.snaprack.android.data.UserActionEvent
import com.syriria.snaprack.android.device.launchApp
import com.syriria.snaprack.android.device.screenTexts
import com.syriria.snaprack.android.device.settle
import com.syriria.snaprack.android.ui.SnapRackAppViewModel
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class InsightsTest {
    // The sign-up snackbar covers the bottom bar for a while, so tabs are pressed through their click action.
    private fun ComposeUiTest.open(label: String) = onNode(hasText(label) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick).also { settle() }

    /**
     * Filters and tabs are matched as selectable nodes, apart from the clickable ones that open
     * uses.
     */
    private fun ComposeUiTest.select(label: String) = onNode(hasText(label) and isSelectable()).performClick().also { settle() }

    /**
     * Matches a substring of any on-screen text, unlike the exact comparisons elsewhere, and fails
     * after 10 s.
     */
    private fun ComposeUiTest.waitForText(text: String) = waitUntil(timeoutMillis = 10_000) { settle(); screenTexts().any { text in it } }

    /**
     * Every location shares one address; null coordinates are what put a location under the
     * Unmapped filter in the focus test.
     */
    private fun location(name: String, at: GeoPointValue?) =
        LocationDraft(name = name, address = LocationAddress("1 Main St", "Springfield", "IL", "62701", "US"), coordinates = at, notes = null)

    @Test
    fun nextStepCardAppearsAfterThreeRecordedActions() = runComposeUiTest {
        val model = ViewModelProvider.create(launchSignedUp())[SnapRackAppViewModel::class]
        open("Insights")
        model.createLocation(location("Corner Mart", null))
        waitForText("Corner Mart")
        model.createItem(ItemDraft("Cola 12oz", null, null, "COLA12", 4, null, null))
        // The item is awaited through the timeline instead of the screen: two recorded actions,
        // and still no suggestion.
        waitUntil(timeoutMillis = 10_000) { settle(); model.actionTimeline.value.size == 2 }
        assertFalse("Suggested next step" in screenTexts())

        model.createLocation(location("Harbor Stop", null))
        // The third action yields the suggestion: the timeline is location.create, item.create,
        // location.create, so the only transition after location.create leads to item.create once,
        // 1 of 1 or 100%, at Harbor Stop where the latest action happened.
        waitForText("Suggested next step")
        val texts = screenTexts()
        listOf("item.create", "At Harbor Stop", "Confidence 100%", "• Observed transitions: 1").forEach { assertTrue(it, it in texts) }
        assertTrue(texts.any { it.startsWith("When you do `location.create` at Harbor Stop") })
    }

    @Test
    fun focusListsUnmappedAndWeakEvidenceLocations() = runComposeUiTest {
        val model = ViewModelProvider.create(launchSignedUp())[SnapRackAppViewModel::class]
        open("Insights")
        model.createLocation(location("Depot North", null))
        model.createLocation(location("Corner Mart", GeoPointValue(39.78, -89.65)))
        model.createLocation(location("Harbor Stop", GeoPointValue(39.80, -89.64)))
        waitUntil(timeoutMillis = 10_000) { settle(); model.locations.value.size == 3 }
        // The double !! requires a loaded profile with an active company; either one missing
        // throws here.
        val companyId = model.profile.value!!.activeCompanyId!!
        mapOf("Corner Mart" to 0.4, "Harbor Stop" to 0.9).forEach { (name, confidence) ->
            val id = model.locations.value.first { it.name == name }.id
            model.createRackSnapshot(companyId, id, name, listOf(RackSnapshotPhoto("p1", "https://photos.example/rack.jpg", null)), "", "Shelf check", "live", confidence, "test")
            // The text shows the percentage as a whole number, 0.4 giving 40% and 0.9 giving 90%;
            // the wait makes each snapshot visible before the next.
            waitForText("Latest snapshot: live • ${(confidence * 100).toInt()}% confidence")
        }

        // Two of three need follow-up: Depot North has no coordinates and Corner Mart's evidence
        // is at 40%, while Harbor Stop at 90% does not count.
        assertTrue(screenTexts().containsAll(listOf("Depot North", "Corner Mart", "Harbor Stop", "2 of 3 locations need follow-up")))
        select("Unmapped")
        assertEquals(listOf("Depot North"), screenTexts().filter { it in setOf("Depot North", "Corner Mart", "Harbor Stop") })
        select("Attention")
        assertEquals(listOf("Corner Mart"), screenTexts().filter { it in setOf("Depot North", "Corner Mart", "Harbor Stop") })
        assertTrue("Focus on locations with weak or non-live rack evidence." in screenTexts())
    }

    @Test
    fun indexAndBoardCountsFollowTheDataAndOpenTheirSurface() = runComposeUiTest {
        val model = ViewModelProvider.create(launchSignedUp())[SnapRackAppViewModel::class]
        open("Entities")
        // A fresh signed-up account starts with no items or locations.
        assertTrue("0 items • 0 locations" in screenTexts())
        model.createLocation(location("Corner Mart", null))
        model.createItem(ItemDraft("Cola 12oz", null, null, null, null, null, null))
        waitForText("1 items • 1 locations")
        // The index card's button switches to the Locations tab, which shows as selected.
        open("Open Locations")
        onNode(hasText("Locations") and isSelectable()).assertIsSelected()

        open("Operations")
        assertTrue(screenTexts().containsAll(listOf("No messages", "0 messages • 0 invoices")))
        // The board picks up a thread set straight on the ViewModel, and its row shows title and
        // status joined by a bullet.
        model.messages.value = listOf(MessageThread("m1", "Restock Corner Mart", "Two facings empty.", "open"))
        waitForText("Restock Corner Mart • open")
        assertFalse("No messages" in screenTexts())
        open("Open Location intake")
        onNode(hasText("Location intake") and isSelectable()).assertIsSelected()
    }

    @Test
    fun suggestionRuleWeighsSameLocationTransitionsAndBreaksTiesByFirstSeen() = runComposeUiTest {
        val model = ViewModelProvider.create(launchApp())[SnapRackAppViewModel::class]
        // Event ids run e0, e1 and so on, timestamps rise by one second per step, and each pair
        // gives the action type and an optional location name.
        fun events(vararg steps: Pair<String, String?>) = steps.mapIndexed { index, (type, place) ->
            UserActionEvent("e$index", "c", "u", null, null, type, null, place, "map", emptyMap(), Date(1_000L * index))
        }

        // Two transitions elsewhere lead to A, one at the latest location leads to B (weight 3): B wins with 3/5.
        val weighted = events("visit" to "X", "A" to null, "visit" to "X", "A" to null, "visit" to "Y", "B" to null, "visit" to "Y")
        // The list goes in newest first here, and the suggestion's location is that of the latest
        // visit, Y.
        val suggestion = model.computeNextActionSuggestion(weighted.reversed())!!
        assertEquals("B" to 0.6, suggestion.actionType to suggestion.confidence)
        assertEquals("Y", suggestion.locationName)

        // Equal weights: the successor seen first wins, at one half.
        val tie = model.computeNextActionSuggestion(events("visit" to null, "A" to null, "visit" to null, "B" to null, "visit" to null))!!
        assertEquals("A" to 0.5, tie.actionType to tie.confidence)
        assertTrue(tie.reason.startsWith("After `visit`"))

        // No suggestion comes back when the latest action type was never followed by another: A in
        // the first list, visit in the second.
        assertNull(model.computeNextActionSuggestion(events("visit" to null, "A" to null)))
        assertNull(model.computeNextActionSuggestion(events("A" to null, "B" to null, "visit" to null)))
    }
}
