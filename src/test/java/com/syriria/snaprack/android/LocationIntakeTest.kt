/*
 * Tests the location intake card. The card turns pasted text or a picked file into candidate rows
 * with checkboxes. It also offers an import button that counts the selected rows, a confirmation
 * dialog, and a per-row Edit that fills the create form. Each test signs up and opens a tab and a
 * surface chip through open. Text goes straight into the paste field. A file arrives through
 * chooseFile: Documents answers for the file's name and type, the shadow content resolver holds
 * its bytes, and the ACTION_OPEN_DOCUMENT launch is then answered. The view model is read directly
 * to confirm what was stored.
 */
package com.syriria.snaprack.android

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertAll
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.ViewModelProvider
import com.syriria.snaprack.android.data.LocationAddress
import com.syriria.snaprack.android.data.LocationDraft
import com.syriria.snaprack.android.device.screenTexts
import com.syriria.snaprack.android.device.settle
import com.syriria.snaprack.android.ui.SnapRackAppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The location intake card, in Entities -> Locations and in Operations -> Location intake. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LocationIntakeTest {
    private val twoStores = "Depot, 1 Main St, Springfield, IL, 62701, US\nCorner Mart, 2 Oak Ave, Shelbyville, IL, 62565, US"

    @Test
    fun analyzesPastedTextIntoSelectedCandidates() = runComposeUiTest {
        open("Entities", "Locations")
        field("Paste addresses or a location list").performTextInput(twoStores)
        tap("Analyze text")
        waitForText("Corner Mart")
        // Only the message prefix is checked. On a fresh account, none of the candidates already
        // exist.
        assertTrue(screenTexts().any { it.startsWith("Read 2 location(s) from the text; 0 already exist in ") })
        assertTrue(listOf("Depot", "1 Main St, Springfield, IL, 62701, US", "2 selected", "Import selected (2)").all { it in screenTexts() })
        // Both candidate checkboxes start switched on, so everything detected is selected by
        // default.
        onAllNodes(isToggleable()).assertCountEquals(2).assertAll(isOn())
    }

    @Test
    fun choosesAFileAnalyzesAndImportsIt() = runComposeUiTest {
        val activity = open("Operations", "Location intake")
        // The first line repeats the column names, yet only two locations are read, so that header
        // line yields no candidate.
        chooseFile(activity, "locations.csv", "text/csv", "name, line1, city\n$twoStores")
        waitForText("locations.csv")
        tap("Analyze file")
        waitForText("Corner Mart")
        // The file's name and type reach the service as such: it reads only CSV and plain-text types.
        assertTrue(screenTexts().any { it.startsWith("Read 2 location(s) from file \"locations.csv\";") })
        tap("Import selected (2)")
        // Limiting the match to a dialog descendant picks the dialog's confirm button out of the
        // rest of the screen.
        onNode(hasText("Import") and hasAnyAncestor(isDialog())).performClick()
        waitForText("Imported 2 locations.")
        assertEquals(listOf("Corner Mart", "Depot"), model(activity).locations.value.map { it.name }.sorted())
    }

    @Test
    fun importsTheSelectedCandidatesAfterConfirming() = runComposeUiTest {
        val activity = open("Entities", "Locations")
        model(activity).createLocation(LocationDraft("Depot", LocationAddress("1 Main St", "", "", "", ""), coordinates = null, notes = null))
        waitForNotice("Location created.")
        field("Paste addresses or a location list").performTextInput("$twoStores\nLake Store, 3 Lake Rd, Ogdenville, IL, 62000, US")
        tap("Analyze text")
        waitForText("Lake Store")
        // Unchecks the third candidate, Lake Store, which drops the selection count from 3 to 2.
        onAllNodes(isToggleable())[2].performScrollTo().performClick(); settle()
        tap("Import selected (2)")
        onNodeWithDialogText("This will import 2 detected locations into the shared location list.")
        onNode(hasText("Import") and hasAnyAncestor(isDialog())).performClick()
        waitForNotice("Imported 1 location. Skipped 1 existing duplicate.")
        // Corner Mart was imported, and the unchecked Lake Store was neither imported nor left on
        // screen.
        assertTrue("Corner Mart" in screenTexts() && "Lake Store" !in screenTexts())
        assertEquals(listOf("Corner Mart", "Depot"), model(activity).locations.value.map { it.name }.sorted())
    }

    @Test
    fun candidateEditFillsTheCreateForm() = runComposeUiTest {
        val activity = open("Operations", "Location intake")
        field("Paste addresses or a location list").performTextInput(twoStores)
        tap("Analyze text")
        waitForText("Corner Mart")
        // The second Edit belongs to Corner Mart, the second line of the pasted text.
        onAllNodesWithText("Edit")[1].performScrollTo().performClick(); settle()
        assertTrue("Create location" in screenTexts())
        mapOf("Location name" to "Corner Mart", "Address line 1" to "2 Oak Ave", "City" to "Shelbyville", "Postal code" to "62565").forEach { (label, value) ->
            field(label).assert(hasText(value))
        }
        tap("Save location")
        waitForText("Location created.")
        assertEquals(listOf("Corner Mart"), model(activity).locations.value.map { it.name })
    }

    @Test
    fun failedAnalysisShowsItsMessageAndKeepsTheInput() = runComposeUiTest {
        val activity = open("Entities", "Locations")
        // A line of column names alone yields no usable location, so analysis fails.
        field("Paste addresses or a location list").performTextInput("name, line1, city")
        tap("Analyze text")
        waitForText("No usable location lines were found in the text: give one location per line as name, line1, city, state, postalCode, country.")
        // The paste field keeps its text after the failure, so the user can correct it.
        field("Paste addresses or a location list").assert(hasText("name, line1, city"))
        // With zero candidates the import button stays on screen but disabled.
        onNode(hasText("Import selected (0)") and hasClickAction()).assertIsNotEnabled()
        // The PDF is refused by its type; the chosen file name stays on screen afterward.
        chooseFile(activity, "route.pdf", "application/pdf", "%PDF-1.4")
        tap("Analyze file")
        waitForText("Files of type \"application/pdf\" can't be read here; send a CSV or plain-text file.")
        assertTrue("route.pdf" in screenTexts())
    }

    /** A document provider on the device (names and types; the device's resolver serves the bytes). */
    class Documents : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns null for any name never put into files.
         */
        override fun getType(uri: Uri) = files[uri.lastPathSegment]
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * As a companion object, this map is shared by every Documents instance and persists
             * across chooseFile calls, keyed by file name.
             */
            val files = mutableMapOf<String, String>()
        }
    }

    /** Taps Choose File and answers the document picker with a file of that name, type and text. */
    private fun ComposeUiTest.chooseFile(activity: Activity, name: String, type: String, text: String) {
        Robolectric.setupContentProvider(Documents::class.java, "loc.documents")
        val uri = Uri.parse("content://loc.documents/$name")
        Documents.files[name] = type
        // The shadow resolver serves these bytes for the Uri, so Documents never needs to open a
        // file itself.
        shadowOf(activity.contentResolver).registerInputStream(uri, text.byteInputStream())
        tap("Choose File")
        val launched = shadowOf(activity).nextStartedActivityForResult
        // Fails at once if Choose File launched anything other than the system document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, launched.intent.action)
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle()
    }

    /** Signs up and opens the tab and its surface chip. */
    private fun ComposeUiTest.open(tab: String, surface: String): MainActivity {
        val activity = launchSignedUp()
        waitForNotice("Account created.")
        tap(tab)
        // Surface chips are selectable nodes; requiring that keeps the chip apart from any heading
        // with the same text.
        onNode(hasText(surface) and isSelectable()).performClick(); settle()
        return activity
    }

    /**
     * Returns the activity's own view model, the one the screen renders.
     */
    private fun model(activity: MainActivity) = ViewModelProvider.create(activity)[SnapRackAppViewModel::class]

    private fun ComposeUiTest.onNodeWithDialogText(text: String) = onNode(hasText(text) and hasAnyAncestor(isDialog())).assertExists()

    private fun ComposeUiTest.tap(label: String) = onNode(hasText(label) and hasClickAction()).scrolled().performClick().also { settle() }
}
