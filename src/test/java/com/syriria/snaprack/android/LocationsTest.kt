/*
 * Exercises the locations list: creating and editing through the form, and delete with its
 * confirmation. It also covers delete's refusal while an invoice uses the location, free-text
 * search, and the Directions and Maps buttons, which fire ACTION_VIEW intents. openLocations signs
 * up, opens the Locations chip, keeps the activity in a field and returns the view model. Setup
 * data mostly goes into the model through draft, while form work uses fill and tap. Screen checks
 * read every visible text through screenTexts after a settle.
 */
package com.syriria.snaprack.android

import android.content.Intent
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.ViewModelProvider
import com.syriria.snaprack.android.data.GeoPointValue
import com.syriria.snaprack.android.data.InvoiceDraft
import com.syriria.snaprack.android.data.LocationAddress
import com.syriria.snaprack.android.data.LocationDraft
import com.syriria.snaprack.android.data.LocationItemExpectation
import com.syriria.snaprack.android.device.screenTexts
import com.syriria.snaprack.android.device.settle
import com.syriria.snaprack.android.ui.SnapRackAppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Entities -> Locations: create, edit, delete, search and the maps links, as a signed-in user. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LocationsTest {
    @Test
    fun createsALocationFromTheForm() = runComposeUiTest {
        openLocations()
        // The header counts all locations and, separately, those that have coordinates.
        assertTrue("0 registered • 0 mapped" in screenTexts())
        tap("+ New Location")
        fill(
            "Location name" to "Depot", "Address line 1" to "1 Main St", "City" to "Springfield",
            "Latitude (optional)" to "39.78", "Longitude (optional)" to "-89.65", "Notes (optional)" to "Back door",
        )
        tap("Save location")
        waitForNotice("Location created.")
        val texts = screenTexts()
        // The one location has both latitude and longitude, so it counts as mapped.
        assertTrue("1 registered • 1 mapped" in texts)
        assertTrue("1 Main St, Springfield • Back door" in texts)
        // A successful save closes the form.
        assertFalse("Create location" in texts)
    }

    @Test
    fun formErrorsKeepTheInput() = runComposeUiTest {
        val model = openLocations()
        tap("+ New Location")
        // Saving the empty form must report the missing name first.
        tap("Save location")
        assertTrue("Location name is required." in screenTexts())
        // A latitude of 95 exceeds the 90 limit, while the name now passes.
        fill("Location name" to "Depot", "Latitude (optional)" to "95", "Longitude (optional)" to "10")
        tap("Save location")
        assertTrue("Latitude must be a number between -90 and 90." in screenTexts())
        field("Latitude (optional)").performTextClearance()
        // The longitude field still holds 10, so typing x produces "10x", which the check below
        // expects to remain.
        fill("Latitude (optional)" to "45", "Longitude (optional)" to "x")
        tap("Save location")
        val texts = screenTexts()
        assertTrue("Longitude must be a number between -180 and 180." in texts)
        mapOf("Location name" to "Depot", "Latitude (optional)" to "45", "Longitude (optional)" to "10x").forEach { (label, value) ->
            field(label).assert(hasText(value))
        }
        // None of the failed saves reached the model.
        assertTrue(model.locations.value.isEmpty())
    }

    @Test
    fun editUpdatesTheCardAndKeepsItemLinks() = runComposeUiTest {
        val model = openLocations()
        val expectation = LocationItemExpectation("item-1", "Cola 12oz", required = false, instruction = "Top shelf")
        // Item links and expectations are set on the model, not through the form, so the edit must
        // carry them through untouched.
        model.createLocation(draft("Depot").copy(itemIds = listOf("item-1"), itemExpectations = listOf(expectation)))
        waitForNotice("Location created.")
        tap("Edit")
        assertTrue("Edit location" in screenTexts())
        // Cleared first, because fill appends to the existing text.
        field("Location name").performTextClearance()
        fill("Location name" to "North Depot")
        tap("Update location")
        waitForNotice("Location updated.")
        assertTrue("North Depot" in screenTexts())
        val saved = model.locations.value.single()
        assertEquals("North Depot", saved.name)
        assertEquals(listOf("item-1"), saved.itemIds)
        assertEquals(listOf(expectation), saved.itemExpectations)
    }

    @Test
    fun deleteAsksWithTheNameThenDeletes() = runComposeUiTest {
        val model = openLocations()
        model.createLocation(draft("Depot"))
        waitForNotice("Location created.")
        tap("Delete")
        onNodeWithText("Depot will be removed from the shared location list.").assertExists()
        // The dialog's Delete button is the one that confirms; the card has its own Delete.
        onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        waitForNotice("Location deleted.")
        assertTrue("No locations found" in screenTexts())
        assertTrue(model.locations.value.isEmpty())
    }

    @Test
    fun deleteRefusesALocationAnInvoiceUses() = runComposeUiTest {
        val model = openLocations()
        model.createLocation(draft("Depot"))
        waitForNotice("Location created.")
        // An invoice that references the location's id makes the delete fail with a message, and
        // the location stays stored.
        model.createInvoice(InvoiceDraft(model.locations.value.single().id, "Depot", 0.0, null, "sale", emptyList()))
        waitForNotice("Invoice created.")
        tap("Delete")
        onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        waitForText("Cannot delete location that is in use by an invoice.")
        assertEquals(listOf("Depot"), model.locations.value.map { it.name })
    }

    @Test
    fun searchMatchesNameAddressOrNotes() = runComposeUiTest {
        val model = openLocations()
        model.createLocation(draft("Depot", city = "Springfield"))
        model.createLocation(draft("Corner Mart", city = "Shelbyville", notes = "Loading dock"))
        // Two creates are in flight together; the poll waits for both before the notice check.
        waitUntil(timeoutMillis = 10_000) { settle(); model.locations.value.size == 2 }
        waitForNotice("Location created.")
        val search = field("Search by name, address, or notes")
        // The queries cover the name, a city typed in upper case against "Shelbyville", and text
        // found only in the notes.
        mapOf("depot" to listOf("Depot"), "SHELBY" to listOf("Corner Mart"), "dock" to listOf("Corner Mart")).forEach { (query, names) ->
            search.performTextClearance()
            search.performTextInput(query); settle()
            // The query is the assertion message, so a mismatch names the query that failed.
            assertEquals(query, names, listOf("Depot", "Corner Mart").filter { it in screenTexts() })
        }
        search.performTextClearance()
        search.performTextInput("Ogdenville"); settle()
        assertTrue("No locations found" in screenTexts())
    }

    @Test
    fun directionsAndMapsOpenTheLocationInMaps() = runComposeUiTest {
        val model = openLocations()
        model.createLocation(draft("Depot", coordinates = GeoPointValue(39.78, -89.65)))
        waitForNotice("Location created.")
        // From here on, this local shadow wrapper hides the activity field of the same name.
        val activity = shadowOf(activity)
        tap("Directions")
        val directions = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, directions.action)
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=39.78%2C-89.65", directions.dataString)
        // The draft carries no coordinates, so the Maps button falls back to searching by name and
        // address.
        model.updateLocation(model.locations.value.single().id, draft("Depot"))
        waitForNotice("Location updated.")
        tap("Maps")
        val maps = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, maps.action)
        assertEquals("https://www.google.com/maps/search/?api=1&query=Depot%2C%201%20Main%20St%2C%20Springfield%2C%20IL%2C%2062701", maps.dataString)
    }

    /**
     * Set by openLocations; tests that read it must call openLocations first.
     */
    private lateinit var activity: MainActivity

    /** Signs up and opens Entities -> Locations; returns the screen's view model. */
    private fun ComposeUiTest.openLocations(): SnapRackAppViewModel {
        activity = launchSignedUp()
        waitForNotice("Account created.")
        tap("Entities")
        onNode(hasText("Locations") and isSelectable()).performClick(); settle()
        return ViewModelProvider.create(activity)[SnapRackAppViewModel::class]
    }

    private fun draft(name: String, city: String = "Springfield", notes: String? = null, coordinates: GeoPointValue? = null) =
        LocationDraft(name, LocationAddress("1 Main St", city, "IL", "62701", "US"), coordinates = coordinates, notes = notes)

    /**
     * Text is appended to each field rather than replacing it, so callers clear a field first when
     * it already holds text.
     */
    private fun ComposeUiTest.fill(vararg values: Pair<String, String>) {
        values.forEach { (label, value) -> field(label).performTextInput(value) }
        settle()
    }

    private fun ComposeUiTest.tap(label: String) = onNode(hasText(label) and hasClickAction()).scrolled().performClick().also { settle() }
}
