/*
 * Drives the item catalog end to end under Robolectric with the Compose test rules. Each test
 * signs up, opens Entities then Items (or Operations for camera intake), types into fields found
 * by their label and taps buttons found by their text, then checks the notices and the rendered
 * card lines. Photo imports are faked in two steps. First, codesImage draws real barcodes with
 * ZXing onto a white image. Then the image goes back as the result of the last launched intent: as
 * a picked content Uri built by pickedPhoto, or as a camera Bitmap extra. PickerPhotos serves
 * those temp JPEG files so the app can open the picked Uri.
 */
package com.syriria.snaprack.android

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.ViewModelProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.syriria.snaprack.android.data.LocationAddress
import com.syriria.snaprack.android.data.LocationDraft
import com.syriria.snaprack.android.device.screenTexts
import com.syriria.snaprack.android.device.settle
import com.syriria.snaprack.android.ui.SnapRackAppViewModel
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ItemsTest {
    /**
     * Every optional field is filled. The card summary must join internal code, UPC, GTIN, count,
     * an image marker and the notes in that order, separated by bullets.
     */
    @Test
    fun createsAnItemWithEveryField() = runComposeUiTest {
        launchSignedUp()
        openItems()
        saveItem("New item", "Item name" to "Cola 12oz", "GTIN" to "05901234123457", "UPC" to "012345678905",
            "Internal code (optional)" to "C12", "Count" to "24", "Image URL (optional)" to "https://img.example/cola.jpg",
            "Notes (optional)" to "Top shelf")
        waitForNotice("Item created.")
        onNodeWithText("Internal: C12 • UPC: 012345678905 • GTIN: 05901234123457 • Count: 24 • Image on file • Top shelf").assertExists()
    }

    /**
     * Three saves happen in one form session. The first fails on the missing name and the second
     * on the 2.5 count. The third succeeds once the count field is cleared.
     */
    @Test
    fun formRejectsABlankNameAndAFractionalCountAndSavesBlanksAsNull() = runComposeUiTest {
        launchSignedUp()
        openItems()
        saveItem("New item", "Count" to "2.5")
        onNodeWithText("Item name is required.").assertExists()
        // A null toggle means the form is already open, so only the name is typed before Save is
        // pressed again.
        saveItem(null, "Item name" to "Chips")
        onNodeWithText("Count must be a whole number.").assertExists()
        // performTextInput inserts into the existing text, so the rejected 2.5 must be cleared or
        // the next count would be typed after it.
        onNode(hasText("2.5") and hasSetTextAction()).performTextClearance()
        // The padded " 7 " shows the count is trimmed before parsing. The whitespace-only UPC must
        // add no UPC segment, because the exact-text match below expects the summary to be only
        // "Count: 7".
        saveItem(null, "Count" to " 7 ", "UPC" to "   ")
        waitForNotice("Item created.")
        onNodeWithText("Count: 7").assertExists()
    }

    @Test
    fun editsAnItem() = runComposeUiTest {
        launchSignedUp()
        openItems()
        saveItem("New item", "Item name" to "Chips")
        waitForNotice("Item created.")
        // Edit reopens the same form prefilled, now titled Edit item and saved with Update item.
        tap("Edit")
        onNodeWithText("Edit item").assertExists()
        // The old name is cleared so the new name replaces it instead of being appended to it.
        onNode(hasText("Chips") and hasSetTextAction()).performTextClearance()
        saveItem(null, "Item name" to "Salted chips", "Count" to "5", button = "Update item")
        waitForNotice("Item updated.")
        onNodeWithText("Salted chips").assertExists()
        onNodeWithText("Count: 5").assertExists()
    }

    @Test
    fun deletesAnItemAfterConfirmationAndDetachesItFromLocations() = runComposeUiTest {
        val activity = launchSignedUp()
        // ViewModelProvider.create(activity) returns the activity's own view model, so the test
        // reads the same items and locations the screen shows.
        val model = ViewModelProvider.create(activity)[SnapRackAppViewModel::class]
        openItems()
        saveItem("New item", "Item name" to "Chips")
        waitForNotice("Item created.")
        val itemId = model.items.value.single().id
        // A location that lists the new item is created directly on the model, so the delete can
        // be checked for its cascade.
        model.createLocation(LocationDraft("Depot", LocationAddress("1 Main St", "Springfield", "IL", "62701", "US"), itemIds = listOf(itemId), coordinates = null, notes = null))
        // Location creation completes asynchronously; polling with settle() until the list fills
        // keeps the Delete tap from racing it.
        waitUntil(timeoutMillis = 10_000) { settle(); model.locations.value.isNotEmpty() }
        tap("Delete")
        onNodeWithText("Chips will be removed from the catalog and from every location that lists it.").assertExists()
        tap("Delete item")
        waitForNotice("Item deleted.")
        assertFalse(screenTexts().contains("Chips"))
        // The location survives the delete, but its item list is emptied.
        assertEquals(emptyList<String>(), model.locations.value.single().itemIds)
    }

    @Test
    fun importsItemsFromAPhotoSkippingDuplicates() = runComposeUiTest {
        val activity = launchSignedUp()
        openItems()
        // This GTIN equals the EAN-13 text drawn into the photo below, so the import must treat
        // that code as an existing duplicate.
        saveItem("New item", "Item name" to "Cola 12oz", "GTIN" to "5901234123457")
        waitForNotice("Item created.")
        tap("Choose Photo")
        // One photo carries two codes: an EAN-13 that duplicates the saved item, and a QR code
        // with new text.
        answer(activity, Intent().setData(pickedPhoto(codesImage(BarcodeFormat.EAN_13 to "5901234123457", BarcodeFormat.QR_CODE to "SNACK-BOX"))))
        waitForText("Read 2 code(s) from the photo.")
        onNodeWithText("2 selected").assertExists()
        onNodeWithText("SNACK-BOX").assertExists()
        tap("Import Selected")
        onNodeWithText("This will import 2 detected items into the shared catalog.").assertExists()
        tap("Confirm Import")
        // Both detected codes are selected. One is imported and the duplicate is counted as
        // skipped rather than created twice.
        waitForNotice("Imported 1 item. Skipped 1 existing duplicate.")
        waitForText("SNACK-BOX")
    }

    @Test
    fun cameraPhotoCandidateEditFillsTheFormInOperations() = runComposeUiTest {
        val activity = launchSignedUp()
        // This test skips openItems, so it waits for the sign-up notice itself before navigating.
        waitForNotice("Account created.")
        tap("Operations")
        tap("Item intake")
        tap("Camera")
        // The camera answers with a Bitmap in the "data" extra rather than a Uri, so the AWT image
        // is PNG-encoded and decoded into an Android Bitmap.
        val png = ByteArrayOutputStream().also { ImageIO.write(codesImage(BarcodeFormat.UPC_A to "012345678905"), "png", it) }.toByteArray()
        answer(activity, Intent().putExtra("data", BitmapFactory.decodeByteArray(png, 0, png.size)))
        waitForText("UPC: 012345678905")
        tap("Edit")
        onNodeWithText("Create item").assertExists()
        // Editing the candidate must put the scanned UPC into the Item name field, so the single
        // node carries both the label and the code.
        onNode(hasText("012345678905") and hasSetTextAction() and hasText("Item name")).assertExists()
        // Nothing is typed, so the prefilled form is saved as it stands.
        saveItem(null)
        waitForNotice("Item created.")
    }

    @Test
    fun aPhotoWithoutCodesShowsTheAnalysisCommentAndNoCandidates() = runComposeUiTest {
        val activity = launchSignedUp()
        openItems()
        tap("Choose Photo")
        // With no codes given, the photo is plain white.
        answer(activity, Intent().setData(pickedPhoto(codesImage())))
        waitForText("No barcode or QR code was found in the photo.")
        onNodeWithText("0 selected").assertExists()
        // With no candidate rows on screen, no Edit button exists.
        assertFalse(screenTexts().contains("Edit"))
    }

    /**
     * Waits for the sign-up notice before navigating, so the tabs are on screen when tapped.
     */
    private fun ComposeUiTest.openItems() {
        waitForNotice("Account created.")
        tap("Entities")
        tap("Items")
    }

    /** Optionally opens the form with [toggle], types the fields (label to text) and presses [button]. */
    private fun ComposeUiTest.saveItem(toggle: String?, vararg fields: Pair<String, String>, button: String = "Save item") {
        toggle?.let { tap(it) }
        // performScrollTo brings fields below the fold into view before typing. Each label must
        // match exactly one text field, or the action fails.
        fields.forEach { (label, value) -> onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextInput(value) }
        tap(button)
    }

    /**
     * Requiring a click action picks the button over plain text with the same words. settle() runs
     * after every click, before the next query.
     */
    private fun ComposeUiTest.tap(label: String) = onNode(hasText(label) and hasClickAction()).scrolled().performClick().also { settle() }

    /** Answers the activity's last launch (photo picker or camera) as the device would. */
    private fun answer(activity: Activity, data: Intent) {
        // nextStartedActivityForResult takes the most recent startActivityForResult intent. The
        // picker or camera must already have been launched, or there is no intent to answer.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }

    /** A white photo with the given codes drawn side by side by ZXing. */
    private fun codesImage(vararg codes: Pair<BarcodeFormat, String>): BufferedImage {
        // The 1000x400 canvas holds two codes side by side: code i starts at x = 50 + i * 500, so
        // a second code starts at 550.
        val image = BufferedImage(1000, 400, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics().apply { color = Color.WHITE; fillRect(0, 0, 1000, 400); color = Color.BLACK }
        codes.forEachIndexed { index, (format, text) ->
            val matrix = MultiFormatWriter().encode(text, format, 400, if (format == BarcodeFormat.QR_CODE) 300 else 200)
            for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
                // Each set module becomes one black pixel. For example, index 1 with x 10 and y 0
                // lands at (560, 50).
                if (matrix[x, y]) graphics.fillRect(50 + index * 500 + x, 50 + y, 1, 1)
            }
        }
        return image
    }

    /** Puts the image, as a JPEG, behind a photo picker content Uri served by [PickerPhotos]. */
    private fun pickedPhoto(image: BufferedImage): Uri {
        // The file gets a unique name and is removed when the JVM exits.
        val file = File.createTempFile("photo", ".jpg").apply { deleteOnExit() }
        ImageIO.write(image, "jpg", file)
        // Registers PickerPhotos under the authority "media", which the Uri below names.
        Robolectric.setupContentProvider(PickerPhotos::class.java, "media")
        // appendPath encodes the slashes of the full temp path, so the whole path stays one
        // segment. PickerPhotos reads it back through lastPathSegment.
        return Uri.parse("content://media/picker/0/photo").buildUpon().appendPath(file.path).build()
    }
}

/** The device's photo picker provider: serves the JPEG file named by the Uri's last segment. */
internal class PickerPhotos : ContentProvider() {
    /**
     * lastPathSegment decodes the segment that appendPath encoded, giving back the temp file's
     * absolute path. The !! fails for a Uri with no path.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "image/jpeg"
    override fun onCreate() = true
    /**
     * query returns no cursor, so this provider gives no display name or size; it supplies only
     * the type and the file.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
