/*
 * Checks the Timeline surface in two ways: two UI tests build activity through the app's ViewModel
 * and the capture form, then read what the screen lists, and two plain tests call
 * buildTimelineEntries, matchesTimelineWindow, matchesTimelineKind and parseRackSnapshotPhotos
 * directly. The UI tests share timelineWithLocation, which yields the activity's ViewModel with a
 * location already created, and click, which first lets notices time out. After each write, the
 * tests poll with waitUntil until a matching entry text appears, and they check stored fields by
 * reading Firestore collections.
 */
package com.syriria.snaprack.android

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.syriria.snaprack.android.data.CompanyMembership
import com.syriria.snaprack.android.data.Invoice
import com.syriria.snaprack.android.data.InvoiceDraft
import com.syriria.snaprack.android.data.InvoiceLine
import com.syriria.snaprack.android.data.ItemDraft
import com.syriria.snaprack.android.data.LocationAddress
import com.syriria.snaprack.android.data.LocationDraft
import com.syriria.snaprack.android.data.RackSnapshot
import com.syriria.snaprack.android.data.RackSnapshotPhoto
import com.syriria.snaprack.android.data.UnitMultiplier
import com.syriria.snaprack.android.data.UserActionEvent
import com.syriria.snaprack.android.device.screenTexts
import com.syriria.snaprack.android.device.settle
import com.syriria.snaprack.android.ui.SnapRackAppViewModel
import com.syriria.snaprack.android.ui.TimelineKind
import com.syriria.snaprack.android.ui.TimelineWindow
import com.syriria.snaprack.android.ui.buildTimelineEntries
import com.syriria.snaprack.android.ui.matchesTimelineKind
import com.syriria.snaprack.android.ui.matchesTimelineWindow
import com.syriria.snaprack.android.ui.parseRackSnapshotPhotos
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TimelineTest {
    /** Signs up, opens the Timeline tab and creates "Corner Mart" through the app's ViewModel. */
    private fun ComposeUiTest.timelineWithLocation(): SnapRackAppViewModel {
        // ViewModelProvider is keyed on the launched activity, so calls on model reach the same
        // ViewModel the screens observe.
        val model = ViewModelProvider.create(launchSignedUp())[SnapRackAppViewModel::class]
        // The Timeline tab sits in the tab bar rather than the scrolling list, so no scroll is
        // attempted.
        click("Timeline", inScreen = false)
        model.createLocation(LocationDraft("Corner Mart", LocationAddress("1 Main St", "Springfield", "IL", "62701", "US"), coordinates = null, notes = null))
        // "Location created" is the title the timeline gives the location's create action.
        waitUntil(timeoutMillis = 10_000) { settle(); "Location created" in screenTexts() }
        return model
    }

    /** Waits out any snackbar (it covers the middle of the tab bar), then taps the control. */
    private fun ComposeUiTest.click(text: String, inScreen: Boolean = true) {
        // This always costs five seconds of virtual clock, even when no notice is showing.
        mainClock.advanceTimeBy(5_000)
        settle()
        val node = hasText(text) and hasClickAction()
        // The scroll container is picked as the scrollable node that holds "Recent activity", and
        // the control is brought into view inside it before the tap.
        if (inScreen) onNode(hasScrollAction() and hasAnyDescendant(hasText("Recent activity"))).performScrollToNode(node)
        onNode(node).performClick()
        settle()
    }

    /**
     * Reads every document of the collection with no filter, so callers' single() asserts that
     * exactly one exists.
     */
    private fun documents(collection: String) =
        FirebaseFirestore.getInstance(FirebaseApp.getInstance()).collection(collection).get().result.documents

    @Test
    fun listsActivityNewestFirstAndFiltersByKindAndWindow() = runComposeUiTest {
        val model = timelineWithLocation()
        // The item has a code but no image, which the action detail below reports as "hasCode:
        // true" and "hasImage: false".
        model.createItem(ItemDraft("Cola 12oz", null, "012345678905", null, null, null, null))
        waitUntil(timeoutMillis = 10_000) { settle(); "Item created" in screenTexts() }
        val itemId = documents("trackedItems").single().id
        val locationId = documents("trackedLocations").single().id
        // One line of 12 units at 2.0 gives the 24.0 total, shown below as "$24.00".
        model.createInvoice(
            InvoiceDraft(locationId, "Corner Mart", 24.0, null, "sale", listOf(InvoiceLine(itemId, "Cola 12oz", 12, 2.0, UnitMultiplier(), "eachMode"))),
        )
        waitUntil(timeoutMillis = 10_000) { settle(); "Invoice created" in screenTexts() }

        val texts = screenTexts()
        // "Invoice created" also matches the pattern, so it is excluded to leave only the
        // invoice's own title.
        val invoiceTitle = texts.single { Regex("Invoice \\w+").matches(it) && it != "Invoice created" }
        // Screen indexes in the expected order; equal to their sorted copy only if the entries
        // appear newest first.
        val order = listOf("Invoice created", invoiceTitle, "Item created", "Location created").map(texts::indexOf)
        assertEquals(order.sorted(), order)
        assertTrue(texts.containsAll(listOf("SALE • 1 lines • \$24.00", "Dana Driver • Corner Mart", "name: Cola 12oz • hasImage: false • hasCode: true")))
        assertTrue(texts.any { it.startsWith("Invoice • ") } && texts.any { it.startsWith("Company action • ") })

        // "Invoice created" also ends with " created", so its absence shows that the Invoices
        // filter hides action entries.
        click("Invoices")
        assertEquals(listOf(invoiceTitle), screenTexts().filter { it == invoiceTitle || it.endsWith(" created") })
        click("Rack snapshots")
        // No snapshot has been captured yet, so this kind shows the empty state.
        assertTrue("No activity" in screenTexts())
        click("Everything")
        // All entries were made moments ago, so the 24h window keeps them all.
        click("24h")
        assertTrue(screenTexts().containsAll(listOf(invoiceTitle, "Item created", "Location created")))
    }

    @Test
    fun capturesRackSnapshotAtTheChosenLocation() = runComposeUiTest {
        timelineWithLocation()
        click("Capture")
        val capture = hasText("Capture snapshot") and hasClickAction()
        // The button stays disabled until both a location name and a non-blank photo URL are
        // given.
        onNode(capture).assertIsNotEnabled()
        onNode(hasText("Location name") and hasSetTextAction()).performTextInput("corner mart")
        onNode(capture).assertIsNotEnabled()
        val photoUrls = onNode(hasText("Photo URLs (one per line for MVP)") and hasSetTextAction())
        // Whitespace-only lines do not count as photos.
        photoUrls.performTextInput(" \n ")
        onNode(capture).assertIsNotEnabled()
        // Text input appends to the blank lines already typed; the blank lines are dropped, which
        // leaves two photos, reported as "2 photos" below.
        photoUrls.performTextInput("https://img.example/rack-1.jpg\n\nhttps://img.example/rack-2.jpg")
        onNode(hasText("AI status (passed/review/needs_retake)") and hasSetTextAction()).performTextInput("review")
        onNode(hasText("Operator note") and hasSetTextAction()).performTextInput("Top shelf low")
        onNode(capture).assertIsEnabled()
        click("Capture snapshot")
        waitUntil(timeoutMillis = 10_000) { settle(); screenTexts().containsAll(listOf("Rack snapshot saved.", "Rack snapshot created")) }

        val texts = screenTexts()
        // The entry shows the location name as typed, in lower case.
        assertTrue(texts.containsAll(listOf("Rack snapshot captured", "Top shelf low • 2 photos • review", "Dana Driver • corner mart")))
        assertTrue(texts.any { it.startsWith("Rack snapshot • ") })
        val locationId = documents("trackedLocations").single().id
        val snapshot = documents("rackSnapshots").single()
        assertEquals(locationId, snapshot.getString("locationId"))
        val presence = documents("fleetPresence").single()
        // The presence record holds the stored location's id and its capitalised name, so the
        // lower-case name matched the existing location.
        assertEquals(listOf(locationId, "Corner Mart", "evidence_checkin"), listOf("locationId", "locationName", "sourceType").map(presence::getString))
    }

    @Test
    fun mapsInvoicesSnapshotsAndActionsNewestFirstWithActorNames() {
        // The newest of the three inputs, at 3000 ms; its creator u2 has a membership below, so
        // its actor shows as that member's email.
        val invoice = Invoice("i1", "INV-2024-0042", null, Date(3_000), "u2", "c1", null, "l1", "Corner Mart", 12.5, null, "credit", emptyList())
        // Captured by u9, who has no membership, so the actor falls back to the raw id; the empty
        // note leaves aiSummary as the detail.
        val snapshot = RackSnapshot(
            id = "s1", companyId = "c1", locationId = null, locationName = "Depot", imageUrl = "u", note = "", aiSummary = "Looks full",
            aiStatus = "passed", aiConfidence = 0.9, lineageLabel = "manual", capturedBy = "u9", capturedAt = Date(2_000),
            photos = listOf(RackSnapshotPhoto("p1", "u", null)),
        )
        // The actor name is given directly, and the metadata map is rendered as "key: value" text.
        val action = UserActionEvent("a1", "c1", "u1", "Dana Driver", "dana@x.example", "rack.snapshot.create", null, null, "timeline.validation", mapOf("photoCount" to "1"), Date(1_000))
        val membership = CompanyMembership("m2", "c1", "Co", "u2", "sam@x.example", "driver", "active")

        // The entries come back sorted by date, newest first: 3000, 2000, then 1000 ms.
        val entries = buildTimelineEntries(listOf(invoice), listOf(snapshot), listOf(action), listOf(membership))

        assertEquals(listOf("invoice:i1", "snapshot:s1", "action:a1"), entries.map { it.id })
        assertEquals(listOf("sam@x.example", "u9", "Dana Driver"), entries.map { it.actor })
        assertEquals(listOf("Invoice 0042", "Rack snapshot captured", "Rack snapshot created"), entries.map { it.title })
        // An empty line list gives "0 lines", the type is upper-cased, and 12.5 is shown as
        // "$12.50".
        assertEquals(listOf("CREDIT • 0 lines • \$12.50", "Looks full • 1 photos • passed", "photoCount: 1"), entries.map { it.detail })
        assertEquals(listOf("Corner Mart", "Depot", null), entries.map { it.locationName })
        assertEquals(listOf("Invoice", "Rack snapshot", "Company action"), entries.map { it.kindLabel })
        assertEquals(listOf(TimelineKind.Invoice, TimelineKind.Snapshot, TimelineKind.Action), entries.map { it.kind })
        // Lines are trimmed and blanks skipped, and the ids and labels are numbered from 1 in the
        // order the lines appear.
        assertEquals(listOf(RackSnapshotPhoto("photo-1", "a", "Photo 1"), RackSnapshotPhoto("photo-2", "b", "Photo 2")), parseRackSnapshotPhotos(" a \n\n b"))
    }

    @Test
    fun windowsKeepEntriesWithinTheirSpanAndKindsMatchTheirOwn() {
        // now is day 100 after the epoch, and the single entry sits exactly seven days before it.
        val now = Date(100L * 24 * 60 * 60 * 1000)
        val day = 24L * 60 * 60 * 1000
        val entry = buildTimelineEntries(emptyList(), emptyList(), listOf(
            UserActionEvent("a", "c", "u", null, null, "item.create", null, null, null, emptyMap(), Date(now.time - 7 * day)),
        ), emptyList()).single()
        // Exactly one window leaves out an entry that is seven days old.
        assertEquals(listOf(true, false, true, true), TimelineWindow.entries.map { matchesTimelineWindow(entry, it, now) })
        // One millisecond later, the entry falls outside the Week window.
        assertFalse(matchesTimelineWindow(entry, TimelineWindow.Week, Date(now.time + 1)))
        // An item.create action matches exactly two of the four kinds.
        assertEquals(listOf(true, false, false, true), TimelineKind.entries.map { matchesTimelineKind(entry, it) })
    }
}
