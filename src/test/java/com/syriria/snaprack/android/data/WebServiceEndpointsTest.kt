package com.syriria.snaprack.android.data

import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.syriria.snaprack.android.runtime.RuntimeEnvironmentStore
import com.syriria.snaprack.webservice.SnapRackWebService
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URL
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each rule of the SnapRack web service stand-in, driven through the repository call that uses it. */
@RunWith(RobolectricTestRunner::class)
class WebServiceEndpointsTest {
    private lateinit var repository: SnapRackRepository

    @Before
    fun setUp() = runBlocking {
        SnapRackWebService.ensureStarted()
        FirebaseApp.reset()
        val context = RuntimeEnvironment.getApplication()
        repository = SnapRackRepository(context, RuntimeEnvironmentStore(context))
        repository.signUp("Dana", "Driver", "dana@route.example", "secret1").getOrThrow()
    }

    private fun location(name: String, city: String = "Springfield") =
        LocationDraft(name, LocationAddress("1 Main St", city, "IL", "62701", "US"), coordinates = null, notes = null)

    private fun item(name: String, upc: String? = null) = ItemDraft(name, null, upc, null, null, null, null)

    private fun documents(collection: String) =
        FirebaseFirestore.getInstance(FirebaseApp.getInstance()).collection(collection).get().result.documents

    @Test
    fun analyzesTextOneLocationPerLineSkippingTheHeader() = runBlocking {
        repository.createLocation(location("Corner Mart")).getOrThrow()
        val analysis = repository.analyzeLocationsFromText(
            "name, line1, city, state, postalCode, country\n" +
                "corner mart, 1 Main St, Springfield, IL, 62701, US\n\n" +
                "Depot, 2 Oak Ave, Shelbyville, IL, 62565, US\n",
        ).getOrThrow()
        assertEquals(listOf("corner mart", "Depot"), analysis.locations.map { it.name })
        assertEquals(LocationAddress("2 Oak Ave", "Shelbyville", "IL", "62565", "US"), analysis.locations[1].address)
        assertEquals(2, analysis.analysisDetails.extractedRecordCount)
        assertEquals(0, analysis.analysisDetails.geocodedCount)
        assertEquals(1, analysis.analysisDetails.duplicateCandidateCount)
    }

    @Test
    fun textWithoutUsableLineGivesNoLocationsAndSaysSo() = runBlocking {
        val analysis = repository.analyzeLocationsFromText("\n  \n").getOrThrow()
        assertEquals(0, analysis.locations.size)
        assertTrue(analysis.analysisDetails.comments, analysis.analysisDetails.comments.startsWith("No usable location lines"))
    }

    @Test
    fun analyzesACsvFile() = runBlocking {
        val csv = "Depot,2 Oak Ave,Shelbyville,IL,62565,US\nKiosk,3 Elm Rd,Capital City,IL,62701,US\n"
        val analysis = repository.analyzeLocationsFromFile("text/csv", "stops.csv", csv.toByteArray()).getOrThrow()
        assertEquals(listOf("Depot", "Kiosk"), analysis.locations.map { it.name })
        assertEquals("file", analysis.analysisDetails.sourceType)
    }

    @Test
    fun enrichReturnsTheLocationTrimmed() = runBlocking {
        repository.createLocation(location("  Corner Mart ", city = " Springfield ")).getOrThrow()
        val stored = documents("trackedLocations").single()
        assertEquals("Corner Mart", stored.getString("name"))
        assertEquals("Springfield", (stored.get("address") as Map<*, *>)["city"])
    }

    @Test
    fun locationImportSkipsNamesAlreadyThere() = runBlocking {
        repository.createLocation(location("Corner Mart")).getOrThrow()
        val result = repository.importDetectedLocations(listOf(location("CORNER MART"), location("Depot"))).getOrThrow()
        assertEquals(LocationImportResult(1, 1, listOf("CORNER MART")), result)
        val depot = documents("trackedLocations").single { it.getString("name") == "Depot" }
        assertEquals(documents("profiles").single().getString("activeCompanyId"), depot.getString("companyId"))
    }

    @Test
    fun itemImportSkipsNamesAlreadyThere() = runBlocking {
        repository.createItem(item("Cola 12oz")).getOrThrow()
        val result = repository.importDetectedItems(listOf(item("cola 12OZ"), item("Chips"))).getOrThrow()
        assertEquals(ItemImportResult(1, 1, listOf("cola 12OZ")), result)
        assertEquals(setOf("Cola 12oz", "Chips"), documents("trackedItems").map { it.getString("name") }.toSet())
    }

    @Test
    fun signedOutCallsFailWithTheSignInMessage() = runBlocking {
        repository.signOut()
        val failure = repository.analyzeLocationsFromText("Depot, 2 Oak Ave").exceptionOrNull()
        assertEquals("Sign in is required before using shared SnapRack intake services.", failure?.message)
    }

    @Test
    fun readsTheBarcodesAndQrCodesInAPhoto() = runBlocking {
        repository.createItem(item("Cola 12oz", upc = "036000291452")).getOrThrow()
        val photo = photoOf(
            BarcodeFormat.UPC_A to "036000291452",
            BarcodeFormat.EAN_13 to "4006381333931",
            BarcodeFormat.QR_CODE to "Trail Mix 200g",
        )
        val analysis = repository.analyzeItemImage(photo).getOrThrow()
        assertEquals(
            setOf(item("Cola 12oz", upc = "036000291452"), ItemDraft("4006381333931", "4006381333931", null, null, null, null, null), item("Trail Mix 200g")),
            analysis.items.toSet(),
        )
        assertEquals("Read 3 code(s) from the photo.", analysis.analysisDetails.comments)
    }

    @Test
    fun aPhotoWithoutCodeGivesNoItemsAndSaysSo() = runBlocking {
        val analysis = repository.analyzeItemImage(photoOf()).getOrThrow()
        assertEquals(0, analysis.items.size)
        assertEquals("No barcode or QR code was found in the photo.", analysis.analysisDetails.comments)
    }

    @Test
    fun theInvoicePdfIsServedBack() = runBlocking {
        repository.createLocation(location("Depot")).getOrThrow()
        val locationId = documents("trackedLocations").single().id
        val line = InvoiceLine("item-1", "Cola 12oz", 3, 1.25, UnitMultiplier(), "eachMode")
        repository.createInvoice(InvoiceDraft(locationId, "Depot", 3.75, null, "sale", listOf(line))).getOrThrow()
        val pdfUrl = documents("trackedInvoices").single().getString("pdfURL")!!
        assertTrue(pdfUrl, pdfUrl.startsWith(System.getProperty("snaprack.webOrigin") + "/"))
        assertEquals("%PDF", URL(pdfUrl).readBytes().copyOf(4).toString(Charsets.US_ASCII))
    }

    /** A JPEG photo with each code drawn one below the other on white. */
    private fun photoOf(vararg codes: Pair<BarcodeFormat, String>): ByteArray {
        val image = BufferedImage(800, 300 * maxOf(codes.size, 1), BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color.WHITE
        graphics.fillRect(0, 0, image.width, image.height)
        codes.forEachIndexed { index, (format, text) ->
            val matrix = MultiFormatWriter().encode(text, format, if (format == BarcodeFormat.QR_CODE) 200 else 600, 200)
            graphics.drawImage(MatrixToImageWriter.toBufferedImage(matrix), 100, 50 + 300 * index, null)
        }
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }
}
