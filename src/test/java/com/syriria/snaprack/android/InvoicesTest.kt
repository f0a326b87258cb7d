package com.syriria.snaprack.android

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.ViewModelProvider
import com.syriria.snaprack.android.data.ItemDraft
import com.syriria.snaprack.android.data.LocationAddress
import com.syriria.snaprack.android.data.LocationDraft
import com.syriria.snaprack.android.device.screenTexts
import com.syriria.snaprack.android.device.settle
import com.syriria.snaprack.android.device.writeScreen
import com.syriria.snaprack.android.ui.SnapRackAppViewModel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class InvoicesTest {
    @Test
    fun explore() = runComposeUiTest {
        val activity = launchSignedUp()
        val model = ViewModelProvider(activity)[SnapRackAppViewModel::class.java]
        model.createLocation(LocationDraft("Depot", LocationAddress("1 Main St", "Springfield", "IL", "62701", "US"), coordinates = null, notes = null))
        settle()
        model.createItem(ItemDraft("Cola 12oz", null, "0123", null, null, null, null))
        settle()
        onNodeWithText("Operations").performClick(); settle()
        onNode(hasText("Invoices") and hasClickAction()).performClick(); settle()
        onNodeWithText("New invoice").performClick(); settle()
        onNodeWithText("Select location *").performClick(); settle()
        println("TEXTS1 " + screenTexts())
        writeScreen(File("/tmp/invoices-shots/picker.png"))
        onNode(hasText("Depot") and hasClickAction()).performClick(); settle()
        onNodeWithText("Add item line (1 available)").performClick(); settle()
        onNode(hasText("Cola 12oz") and hasClickAction()).performClick(); settle()
        println("TEXTS2 " + screenTexts())
        writeScreen(File("/tmp/invoices-shots/form.png"))
    }
}
