/*
 * Tests the fleet map in two ways. The Compose tests sign up as an owner and add locations through
 * the view model. They also write a teammate's membership and presence straight into Firestore.
 * They then drive the filter chips, the search field, the roster rows, the Maps buttons and the
 * GPS permission flow, reading pins as the content descriptions on screen. The plain tests call
 * buildFleetMapEntities and the filter, search and results-message functions through build. There,
 * presence records are aged relative to now, and the viewer is always added as an active member.
 * Each UI test sets activity before the helpers that read it run.
 */
package com.syriria.snaprack.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.syriria.snaprack.android.data.CompanyMembership
import com.syriria.snaprack.android.data.FleetPresenceRecord
import com.syriria.snaprack.android.data.GeoPointValue
import com.syriria.snaprack.android.data.Location
import com.syriria.snaprack.android.data.LocationAddress
import com.syriria.snaprack.android.data.LocationDraft
import com.syriria.snaprack.android.data.RackSnapshot
import com.syriria.snaprack.android.device.screenTexts
import com.syriria.snaprack.android.device.settle
import com.syriria.snaprack.android.device.writeScreen
import com.syriria.snaprack.android.ui.FleetMapDriverEntity
import com.syriria.snaprack.android.ui.FleetMapEntityStatus
import com.syriria.snaprack.android.ui.FleetMapFilter
import com.syriria.snaprack.android.ui.FleetMapFreshness
import com.syriria.snaprack.android.ui.FleetMapCoordinateSource
import com.syriria.snaprack.android.ui.SnapRackAppViewModel
import com.syriria.snaprack.android.ui.buildFleetMapEntities
import com.syriria.snaprack.android.ui.fleetMapResultsMessage
import com.syriria.snaprack.android.ui.matchesFleetMapFilter
import com.syriria.snaprack.android.ui.matchesFleetMapSearch
import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Map tab as a signed-in owner: pins, filters, search, roster rows, and live GPS sharing. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MapTest {
    /**
     * Set by openMapWithFleet or by the GPS tests themselves; answerGpsPrompt and the Maps intent
     * checks read it.
     */
    private lateinit var activity: MainActivity

    @Test
    fun filtersAndSearchNarrowTheListAndThePins() = runComposeUiTest {
        openMapWithFleet()
        // Saves a screenshot to a path relative to the working directory, for inspection only.
        writeScreen(File("target/map-test/fleet.png"))
        // Kiosk has no coordinates, so three entities get pins: two places and the teammate's live
        // fix. The owner is an entity too, but without a pin.
        assertEquals(listOf("Corner Mart", "Depot", "sam@route.example"), pins())
        // Drivers counts the owner and the teammate, Places counts all three locations, and All
        // counts the five together.
        mapOf("Drivers" to "2 visible", "Places" to "3 visible", "Attention" to "3 visible", "All" to "5 visible").forEach { (chip, count) ->
            onNodeWithText(chip).performClick(); settle()
            assertTrue(chip, count in screenTexts())
        }
        onNodeWithText("Drivers").performClick(); settle()
        assertEquals(listOf("sam@route.example"), pins())
        // No settle after this click; search settles once the query is typed.
        onNodeWithText("All").performClick()
        search("depot")
        assertEquals(listOf("Depot"), pins())
        search("zzz")
        // A query that matches nothing shows zero and the search-specific message, not the
        // filter's message.
        assertTrue(listOf("0 visible", "No drivers or places match this search.").all { it in screenTexts() })
        // An empty query restores the full list before the roster is opened.
        search("")
        onNodeWithText("Roster").performClick(); settle()
        val texts = screenTexts()
        assertTrue("Close" in texts)
        assertTrue("Live GPS • Corner Mart" in texts)
        // All places share one address, so their roster lines differ only by status; Kiosk's is
        // Unmapped because it has no coordinates.
        assertTrue(listOf("Stable • 1 Main St, Springfield, IL, 62701", "Unmapped • 1 Main St, Springfield, IL, 62701").all { it in texts })
    }

    @Test
    fun showAndFocusMarkThePinAndTheMapsButtonsOpenMaps() = runComposeUiTest {
        openMapWithFleet()
        onNodeWithText("Roster").performClick()
        search("depot")
        // Show marks Depot's pin as selected without touching the filter, so all five entities
        // stay visible.
        onNodeWithText("Show").performClick(); settle()
        onNode(hasContentDescription("Depot") and isSelected()).assertExists()
        assertTrue("5 visible" in screenTexts())
        search("sam")
        // Focus on map moves the selection to the teammate, so Depot's pin is no longer selected.
        onNodeWithText("Focus on map").performClick(); settle()
        onNode(hasContentDescription("sam@route.example") and isSelected()).assertExists()
        onNode(hasContentDescription("Depot") and isSelected()).assertDoesNotExist()
        search("corner")
        // Go opens directions to Corner Mart, whose stored latitude begins 41.88.
        onNodeWithText("Go").performClick(); settle()
        val directions = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, directions.action)
        assertTrue(directions.dataString!!.startsWith("https://www.google.com/maps/dir/?api=1&destination=41.88"))
        onNodeWithText("Open in Maps").performClick(); settle()
        // Open in Maps uses the teammate's live fix rather than Corner Mart's stored point, with
        // the user's URL-encoded email as the label.
        assertEquals("https://maps.google.com/?q=41.881,-87.63(sam%40route.example)", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun grantedGpsSharesTheDevicesFixesUntilTheMapIsLeft() = runComposeUiTest {
        activity = launchSignedUp(); settle()
        // Before any permission is asked, the map offers only confirmed stops.
        assertTrue("Confirmed stop only" in screenTexts())
        answerGpsPrompt(PackageManager.PERMISSION_GRANTED)
        assertFalse("Enable GPS" in screenTexts())
        assertTrue("Starting live share" in screenTexts())
        val locationManager = shadowOf(activity.getSystemService(LocationManager::class.java))
        // Granting registers exactly one location listener with the LocationManager.
        assertEquals(1, locationManager.getLocationUpdateListeners().size)
        locationManager.simulateLocation(android.location.Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 41.9; longitude = -87.6; accuracy = 8f; time = System.currentTimeMillis()
        })
        // The presence write completes asynchronously, so the poll waits for both the on-screen
        // label and the stored latitude.
        waitUntil(timeoutMillis = 10_000) { settle(); "Live GPS on" in screenTexts() && presence()?.getDouble("lat") == 41.9 }
        // Device fixes are stored with the foreground GPS source type.
        assertEquals("foreground_gps", presence()!!.getString("sourceType"))
        // The fix's 8 m accuracy is stored as accuracyM.
        assertEquals(8.0, presence()!!.getDouble("accuracyM")!!, 0.0)
        // No locations were added in this test, so the single pin is the owner's own live fix.
        waitUntil(timeoutMillis = 10_000) { settle(); pins().size == 1 }
        writeScreen(File("target/map-test/live.png"))
        // A refused presence write (the membership is no longer active) shows its reason; sharing goes on.
        documents("memberships", "userId", uid()).single().reference.update(mapOf("status" to "inactive"))
        locationManager.simulateLocation(android.location.Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 42.0; longitude = -87.6; time = System.currentTimeMillis(); elapsedRealtimeNanos = 5_000_000_000 // the request's interval after the first fix
        })
        // The company id in the refusal is the user id with the company- prefix, the same form
        // openMapWithFleet builds.
        waitForText("No active membership exists for company company-${uid()}.")
        // The stored latitude is still the first fix, which shows the second write was refused.
        assertEquals(41.9, presence()!!.getDouble("lat")!!, 0.0)
        onNodeWithText("Profile").performClick(); settle()
        // Leaving the Map tab for Profile removes the listener, so sharing stops.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty())
    }

    @Test
    fun deniedGpsKeepsConfirmedStopsAndRegistersNothing() = runComposeUiTest {
        activity = launchSignedUp(); settle()
        answerGpsPrompt(PackageManager.PERMISSION_DENIED)
        // A denied answer leaves the confirmed-stop mode and the Enable GPS button in place.
        assertTrue(listOf("Confirmed stop only", "Enable GPS").all { it in screenTexts() })
        // No listener is registered, so no fixes are ever received.
        assertTrue(shadowOf(activity.getSystemService(LocationManager::class.java)).getLocationUpdateListeners().isEmpty())
    }

    @Test
    fun presenceFreshnessSetsTheDriversSourceAndStatus() {
        val minute = 60_000L
        val drivers = build(
            presence = listOf(presence("live", 4 * minute), presence("recent", 30 * minute), presence("stale", 2 * 60 * minute), presence("gone", minute, lat = null)),
        ).filterIsInstance<FleetMapDriverEntity>().associateBy { it.userId }
        // A fix 4 minutes old counts as live, and its coordinates as live GPS.
        assertEquals(FleetMapFreshness.Live to FleetMapCoordinateSource.Live, drivers.getValue("live").let { it.freshness to it.coordinateSource })
        // At 30 minutes the fix is Recent, and its coordinates are treated as a confirmed stop
        // rather than live.
        assertEquals(FleetMapFreshness.Recent to FleetMapCoordinateSource.ConfirmedStop, drivers.getValue("recent").let { it.freshness to it.coordinateSource })
        assertEquals(FleetMapEntityStatus.Stable, drivers.getValue("recent").status)
        // At two hours old, the driver needs attention.
        assertEquals(FleetMapEntityStatus.Attention, drivers.getValue("stale").status)
        // A missing latitude makes the driver Unlocated and Offline, even though the record is
        // only a minute old.
        assertEquals(FleetMapFreshness.Unlocated to FleetMapEntityStatus.Offline, drivers.getValue("gone").let { it.freshness to it.status })
        // The viewer is a member with no presence record at all, so it shows as Offline.
        assertEquals(FleetMapEntityStatus.Offline, drivers.getValue("viewer").status)
    }

    @Test
    fun placesNeedAttentionUnlessADriverIsThereOrTheLatestSnapshotIsLiveAndConfident() {
        // Builds one place and returns its status. The place is the last entity because drivers
        // come before places, as the role test below shows.
        fun status(snapshot: RackSnapshot? = null, presence: List<FleetPresenceRecord> = emptyList(), coordinates: GeoPointValue? = GeoPointValue(1.0, 1.0)) =
            build(presence = presence, locations = listOf(place("Depot", coordinates)), snapshots = listOfNotNull(snapshot)).last().status
        // Without coordinates the place is Unmapped, whatever else is true.
        assertEquals(FleetMapEntityStatus.Unmapped, status(coordinates = null))
        // A mapped place with no snapshot and no driver present needs attention.
        assertEquals(FleetMapEntityStatus.Attention, status())
        // A live driver whose record names the place makes it Stable.
        assertEquals(FleetMapEntityStatus.Stable, status(presence = listOf(presence("live", 0, at = "Depot"))))
        // A driver at the place whose fix is two hours old does not settle it.
        assertEquals(FleetMapEntityStatus.Attention, status(presence = listOf(presence("stale", 2 * 3_600_000L, at = "Depot"))))
        assertEquals(FleetMapEntityStatus.Stable, status(snapshot(0.75)))
        // A confidence of 0.75 is the cutoff: the place is Stable at 0.75 and needs attention at
        // 0.74.
        assertEquals(FleetMapEntityStatus.Attention, status(snapshot(0.74)))
        // High confidence is not enough unless the AI status is "live".
        assertEquals(FleetMapEntityStatus.Attention, status(snapshot(0.9, aiStatus = "review")))
        // A pending review with a ready AI suggestion needs attention even at 0.9 confidence.
        assertEquals(FleetMapEntityStatus.Attention, status(snapshot(0.9).copy(reviewDisposition = "pending", aiSuggestionStatus = "ready")))
    }

    @Test
    fun aDriverViewerSeesOnlyThemselvesAndTheirStops() {
        val presence = listOf(presence("viewer", 0, at = "Depot"), presence("live", 0, at = "Kiosk"))
        val locations = listOf(place("Depot"), place("Kiosk"))
        // A driver-role viewer gets only their own entity and the place they are at; the other
        // driver and Kiosk are hidden.
        assertEquals(listOf("viewer", "Depot"), build("driver", presence, locations).map { it.label })
        // With a Manager role, every driver and place appears, drivers first.
        assertEquals(listOf("live", "viewer", "Depot", "Kiosk"), build("Manager", presence, locations).map { it.label })
    }

    @Test
    fun filtersSearchAndResultsMessages() {
        val entities = build(presence = listOf(presence("live", 0)), locations = listOf(place("Depot", notes = "Back door"), place("Kiosk", null)))
        // Attention keeps the viewer (Offline, with no presence record), Depot (no snapshot) and
        // Kiosk (Unmapped), but drops the live driver.
        assertEquals(listOf("viewer", "Depot", "Kiosk"), entities.filter { matchesFleetMapFilter(it, FleetMapFilter.Attention) }.map { it.label })
        // Search covers the notes, and "back door" matches "Back door" regardless of case.
        assertEquals(listOf("Depot"), entities.filter { matchesFleetMapSearch(it, "back door") }.map { it.label })
        // A whitespace-only query matches everything, just as an empty search does.
        assertEquals(entities, entities.filter { matchesFleetMapSearch(it, " ") })
        // When any entity is visible, no message is returned.
        assertEquals(null, fleetMapResultsMessage(FleetMapFilter.All, hasSearch = true, visibleCount = 1, mappedCount = 0))
        // A search with no results gets the search message, whichever filter is set.
        assertEquals("No drivers or places match this search.", fleetMapResultsMessage(FleetMapFilter.Attention, true, 0, 3))
        // Attention with no results and no search reports that nothing is waiting.
        assertEquals("No fleet follow-up is waiting right now.", fleetMapResultsMessage(FleetMapFilter.Attention, false, 0, 3))
        // When nothing is mapped, the message for an empty map wins.
        assertEquals("No mapped drivers or places are visible yet.", fleetMapResultsMessage(FleetMapFilter.All, false, 0, 0))
        // Any other empty view gets the generic message.
        assertEquals("No entities match this view.", fleetMapResultsMessage(FleetMapFilter.Drivers, false, 0, 3))
    }

    /** Signs up (an owner), then adds three places (Kiosk without coordinates) and a teammate live at Corner Mart. */
    private fun ComposeUiTest.openMapWithFleet() {
        activity = launchSignedUp()
        val model = ViewModelProvider.create(activity)[SnapRackAppViewModel::class]
        listOf("Corner Mart" to GeoPointValue(41.88, -87.63), "Depot" to GeoPointValue(41.80, -87.70), "Kiosk" to null).forEach { (name, point) ->
            model.createLocation(LocationDraft(name, LocationAddress("1 Main St", "Springfield", "IL", "62701", "US"), coordinates = point, notes = null))
        }
        // Company ids are the user id with the company- prefix, matching the presence document ids
        // read elsewhere.
        val companyId = "company-" + uid()
        // The membership document id joins company id and user id; the teammate is an active
        // driver.
        store().collection("memberships").document("${companyId}_sam").set(
            mapOf("companyId" to companyId, "userId" to "sam", "userEmail" to "sam@route.example", "role" to "driver", "status" to "active"),
        )
        // The teammate's presence carries a server timestamp, so it counts as fresh, and it names
        // Corner Mart as its place.
        store().collection("fleetPresence").document("${companyId}_sam").set(
            mapOf("userId" to "sam", "companyId" to companyId, "lat" to 41.881, "lng" to -87.63, "sourceType" to "foreground_gps",
                "locationName" to "Corner Mart", "platform" to "android", "updatedAt" to FieldValue.serverTimestamp()),
        )
        // Waits for both the model and the Firestore data to show: five entities and three pins.
        waitUntil(timeoutMillis = 10_000) { settle(); "5 visible" in screenTexts() && pins().size == 3 }
    }

    /** Taps Enable GPS and answers the permission prompt the way the device would. */
    private fun ComposeUiTest.answerGpsPrompt(answer: Int) {
        onNodeWithText("Enable GPS").performClick(); settle()
        val request = shadowOf(activity).lastRequestedPermission
        // Fine and coarse location are requested together, in that order.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        // The grant is recorded on the shadow application before the callback, so any permission
        // check the app makes agrees with the answer.
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        // The deprecated callback is invoked directly, with the same answer for both permissions.
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { answer })
        settle()
    }

    private fun ComposeUiTest.search(query: String) {
        // The map is expected to have a single text field, the search field, since the node is
        // matched only by its set-text action.
        onNode(hasSetTextAction()).performTextClearance()
        onNode(hasSetTextAction()).performTextInput(query)
        settle()
    }

    /**
     * Every node with any content description counts as a pin. The list is sorted so comparisons
     * don't depend on draw order.
     */
    private fun ComposeUiTest.pins(): List<String> =
        onAllNodes(hasContentDescription("", substring = true)).fetchSemanticsNodes()
            .flatMap { it.config[androidx.compose.ui.semantics.SemanticsProperties.ContentDescription] }.sorted()

    private fun store() = FirebaseFirestore.getInstance(FirebaseApp.getInstance())

    private fun uid() = FirebaseAuth.getInstance(FirebaseApp.getInstance()).currentUser!!.uid

    /**
     * The document id joins the company id and the user's own id. Returns null while no such
     * document exists.
     */
    private fun presence() = store().collection("fleetPresence").document("company-${uid()}_${uid()}").get().result.takeIf { it.exists() }

    /**
     * Id and name are the same string, so presence records and snapshots refer to the place by its
     * name.
     */
    private fun place(name: String, coordinates: GeoPointValue? = GeoPointValue(1.0, 1.0), notes: String? = null) =
        Location(name, name, LocationAddress("", "", "", "", ""), emptyList(), rackIds = emptyList(), coordinates = coordinates, notes = notes, mapInfo = null)

    /**
     * The update time is now minus ageMs. A null lat produces an unlocated record, and "at" names
     * the place the driver is at.
     */
    private fun presence(userId: String, ageMs: Long, lat: Double? = 1.0, at: String? = null) = FleetPresenceRecord(
        userId, userId, "c1", "driver", lat, 1.0, null, "foreground_gps", null, at, Date(System.currentTimeMillis() - ageMs), "android", null, null,
    )

    /**
     * Approved review and live AI status by default, so the confidence alone decides the place's
     * status.
     */
    private fun snapshot(confidence: Double, aiStatus: String = "live") = RackSnapshot(
        id = "s1", companyId = "c1", locationId = "Depot", locationName = "Depot", imageUrl = "", note = "", aiSummary = "",
        aiStatus = aiStatus, aiConfidence = confidence, lineageLabel = "", capturedBy = "viewer", capturedAt = Date(), reviewDisposition = "approved",
    )

    /** Fleet entities for company c1 as seen by "viewer"; every presence user is an active member. */
    private fun build(role: String = "owner", presence: List<FleetPresenceRecord> = emptyList(), locations: List<Location> = emptyList(), snapshots: List<RackSnapshot> = emptyList()) =
        buildFleetMapEntities(
            viewerUserId = "viewer",
            viewerRole = role,
            companyMemberships = (presence.map { it.userId } + "viewer").distinct()
                .map { CompanyMembership(it, "c1", "Co", it, it, "driver", "active") },
            driverActivity = emptyList(),
            fleetPresence = presence,
            locations = locations,
            rackSnapshots = snapshots,
            activeCompanyId = "c1",
        )
}
