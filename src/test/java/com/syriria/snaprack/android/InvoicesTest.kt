/*
 * Robolectric UI tests for the Invoices screen under Operations: invoices with each and case
 * lines, price carry-over, form validation, search, payload inspection and the invoice PDF.
 * openInvoices signs up, seeds one location and two items through the activity's ViewModel and
 * opens the screen; notice waits for each write's snackbar text and then for it to clear, so the
 * next call sees only the next write. Results are checked on screen and in Firestore collections
 * read through documents. The class's own tap, field and documents take the place of the
 * package-level helpers inside this class.
 */
package com.syriria.snaprack.android

import android.content.Intent
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.syriria.snaprack.android.data.InvoiceDraft
import com.syriria.snaprack.android.data.InvoiceLine
import com.syriria.snaprack.android.data.ItemDraft
import com.syriria.snaprack.android.data.LocationAddress
import com.syriria.snaprack.android.data.LocationDraft
import com.syriria.snaprack.android.data.UnitMultiplier
import com.syriria.snaprack.android.device.screenTexts
import com.syriria.snaprack.android.device.settle
import com.syriria.snaprack.android.ui.SnapRackAppViewModel
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class InvoicesTest {
    @Test
    fun createsAnInvoiceWithEachAndCaseLines() = runComposeUiTest {
        val model = openInvoices()
        tap("New invoice")
        pickLocation("Depot")
        tap("Credit")
        // The count in the label matches the two items openInvoices created.
        tap("Add item line (2 available)")
        tap("Cola 12oz")
        field("Quantity").performTextReplacement("3")
        field("Price").performTextReplacement("1.25")
        // The code is typed in lower case while the item was saved with an upper-case code, and it
        // still adds Chips as the second line.
        field("Add item by code").performTextInput("chips-1")
        tap("Add item")
        // The second Case button and, below, the second Price field belong to the Chips line; the
        // first line stays in each mode.
        onAllNodes(hasText("Case") and hasClickAction())[1].performScrollTo().performClick()
        settle()
        field("Cases").performTextReplacement("2")
        field("Multiplier").performTextReplacement("12")
        onAllNodes(hasText("Price") and hasSetTextAction())[1].performTextReplacement("0.5")
        tap("Create & Save Draft")
        assertEquals("Invoice created.", notice(model))
        // 3 each at 1.25 plus 2 cases of 12 at 0.50.
        assertTrue(screenTexts().containsAll(listOf("Depot", "1 invoice", "00000001 • Depot")))
        // 3 × 1.25 = 3.75, and 2 × 12 = 24 units × 0.50 = 12.00, so the total is 15.75.
        assertTrue(screenTexts().any { it.startsWith("CREDIT • 2 lines •") && it.endsWith("\$15.75") })
        val invoice = documents("trackedInvoices").single()
        // The stored number ends in the same zero-padded sequence the list shows, here 00000001.
        assertTrue(invoice.getString("number")!!.endsWith("-00000001"))
        assertTrue(invoice.getString("pdfURL")!!.startsWith(System.getProperty("snaprack.webOrigin") + "/"))
        val depot = model.locations.value.single()
        // Both line prices are saved under the location's itemPrices subcollection, which the next
        // test relies on.
        val prices = firestore().collection("trackedLocations").document(depot.id).collection("itemPrices").get().result.documents
        assertEquals(setOf(1.25, 0.5), prices.map { it.getDouble("price") }.toSet())
        val presence = documents("fleetPresence").single()
        // Creating the invoice also writes one fleetPresence record tying Depot to an invoice
        // check-in.
        assertEquals(listOf(depot.id, "invoice_checkin"), listOf(presence.getString("locationId"), presence.getString("sourceType")))
    }

    @Test
    fun aSecondInvoiceStartsAtThePricesTheFirstSaved() = runComposeUiTest {
        val model = openInvoices()
        val cola = model.items.value.single { it.name == "Cola 12oz" }
        // The total 2.5 is 2 units at 1.25; line leaves the factor at 1, so the line is in each
        // mode.
        model.createInvoice(InvoiceDraft(model.locations.value.single().id, "Depot", 2.5, null, "sale", listOf(line(cola.id, "Cola 12oz", 2, 1.25))))
        // Waiting out this notice keeps it from being taken for the form's Invoice created below.
        notice(model)
        tap("New invoice")
        pickLocation("Depot")
        tap("Add item line (2 available)")
        tap("Cola 12oz")
        // The new line starts at the price the first invoice saved for this item at this location.
        field("Price").assert(hasText("1.25"))
        tap("Create & Save Draft")
        assertEquals("Invoice created.", notice(model))
        // Numbers rise per invoice: 00000001, then 00000002.
        assertTrue(screenTexts().containsAll(listOf("2 invoices", "00000001 • Depot", "00000002 • Depot")))
    }

    @Test
    fun formErrorsWriteNothing() = runComposeUiTest {
        // Each Create & Save Draft below shows the first check that fails, in order: location, at
        // least one line, quantity, then price.
        val model = openInvoices()
        tap("New invoice")
        tap("Create & Save Draft")
        assertTrue("Select a location." in screenTexts())
        pickLocation("Depot")
        tap("Create & Save Draft")
        assertTrue("Add at least one item line." in screenTexts())
        field("Add item by code").performTextInput("NOPE")
        tap("Add item")
        assertTrue("No item found for code NOPE." in screenTexts())
        // 0123 is Cola's UPC, so this lookup succeeds and gives the line the quantity and price
        // fields checked next.
        field("Add item by code").performTextReplacement("0123")
        tap("Add item")
        field("Quantity").performTextReplacement("two")
        tap("Create & Save Draft")
        assertTrue("Enter a whole quantity above 0 for Cola 12oz." in screenTexts())
        field("Quantity").performTextReplacement("1")
        field("Price").performTextReplacement("abc")
        tap("Create & Save Draft")
        assertTrue("Enter a price of 0 or more for Cola 12oz." in screenTexts())
        // No notice and no stored invoice: failed checks write nothing.
        assertEquals(null, model.notice.value)
        assertTrue(documents("trackedInvoices").isEmpty())
    }

    @Test
    fun searchesExpandsAndOpensTheInvoicePdf() = runComposeUiTest {
        val model = openInvoices()
        model.createLocation(LocationDraft("Corner Mart", LocationAddress("2 Oak Ave", "Springfield", "IL", "62701", "US"), coordinates = null, notes = null))
        notice(model)
        model.locations.value.forEach { location ->
            model.createInvoice(InvoiceDraft(location.id, location.name, 24.0, null, "sale", listOf(line("chips", "Chips", 48, 0.5, factor = 12))))
            notice(model)
        }
        // The search matches the location name without regard to case.
        field("Search by invoice number or location").performTextInput("corner")
        settle()
        assertTrue("Corner Mart" in screenTexts() && "Depot" !in screenTexts())
        tap("Inspect payload")
        assertTrue("Units 48 • caseMode • factor 12 • \$0.50" in screenTexts())
        tap("Open Invoice PDF")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(documents("trackedInvoices").single { it.getString("locationName") == "Corner Mart" }.getString("pdfURL"), intent.dataString)
        // Fetches the PDF URL and checks that the first four bytes are the PDF file signature.
        assertEquals("%PDF", URL(intent.dataString).readBytes().copyOf(4).toString(Charsets.US_ASCII))
    }

    /**
     * Set by openInvoices; reading it before openInvoices runs throws an uninitialized-property
     * exception.
     */
    private lateinit var activity: MainActivity

    /** Signs up, adds the location Depot and the items Cola 12oz (UPC 0123) and Chips (code CHIPS-1), opens Operations → Invoices. */
    private fun ComposeUiTest.openInvoices(): SnapRackAppViewModel {
        activity = launchSignedUp()
        val model = ViewModelProvider.create(activity)[SnapRackAppViewModel::class]
        model.createLocation(LocationDraft("Depot", LocationAddress("1 Main St", "Springfield", "IL", "62701", "US"), coordinates = null, notes = null))
        notice(model)
        model.createItem(ItemDraft("Cola 12oz", null, "0123", null, null, null, null))
        notice(model)
        model.createItem(ItemDraft("Chips", null, null, "CHIPS-1", null, null, null))
        notice(model)
        // The Operations tab sits outside any scrollable container, where performScrollTo would
        // fail.
        tap("Operations", scroll = false)
        tap("Invoices")
        return model
    }

    private fun line(itemId: String, name: String, units: Long, price: Double, factor: Long = 1) =
        InvoiceLine(itemId, name, units, price, UnitMultiplier(factor = factor), if (factor == 1L) "eachMode" else "caseMode")

    private fun ComposeUiTest.pickLocation(name: String) {
        tap("Select location *")
        tap(name)
    }

    /** Waits for the ViewModel's next notice (the snackbar text), lets the snackbar time out and returns the text. */
    private fun ComposeUiTest.notice(model: SnapRackAppViewModel): String {
        waitUntil(timeoutMillis = 10_000) { settle(); model.notice.value != null }
        val text = model.notice.value!!
        // Each poll moves the clock 5 s so the snackbar times out; waiting for notice to go back
        // to null keeps the next call from returning this same text.
        waitUntil(timeoutMillis = 10_000) { mainClock.advanceTimeBy(5_000); settle(); model.notice.value == null }
        return text
    }

    private fun ComposeUiTest.field(label: String) = onNode(hasText(label) and hasSetTextAction()).performScrollTo()

    private fun ComposeUiTest.tap(label: String, scroll: Boolean = true) {
        // Unlike the package-level tap, onNode requires exactly one match, and scrolling can be
        // turned off for controls outside scrollable content.
        onNode(hasText(label) and hasClickAction()).apply { if (scroll) performScrollTo() }.performClick()
        settle()
    }

    private fun firestore() = FirebaseFirestore.getInstance(FirebaseApp.getInstance())

    /**
     * Reads every document in the collection with no filter, taking the query result at once like
     * the package-level documents.
     */
    private fun documents(collection: String) = firestore().collection(collection).get().result.documents
}
