package com.syriria.snaprack.android

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.ViewModelProvider
import com.syriria.snaprack.android.data.LocationAddress
import com.syriria.snaprack.android.data.LocationDraft
import com.syriria.snaprack.android.device.settle
import com.syriria.snaprack.android.ui.SnapRackAppViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /** On the Profile surface: the invite form with this email and role. */
    private fun ComposeUiTest.invite(email: String, role: String) {
        tap("Profile")
        type("Email", email)
        // The role field is found as the editable node whose text is "driver", and its whole value
        // is replaced, so an empty role clears it.
        onNode(hasText("driver") and hasSetTextAction()).performScrollTo().performTextReplacement(role)
        tap("Send invite")
    }

    @Test
    fun showsNameEmailActiveCompanyAndTeam() = runComposeUiTest {
        launchSignedUp()
        tap("Profile")
        onNodeWithText("Dana Driver").assertExists()
        // The company created at sign-up is named after the user, here Dana Driver's Ops.
        onNodeWithText("driver@example.com • Dana Driver's Ops").assertExists()
        onNodeWithText("Active context").assertExists()
        onNodeWithText("owner • active").assertExists()
    }

    @Test
    fun inviteStaysPendingUntilTheInviteeSignsUp() = runComposeUiTest {
        launchSignedUp()
        // An empty role is sent, yet the pending entry below still shows the driver role.
        invite("pat@example.com", "")
        onNodeWithText("Invitation created.").assertExists()
        onNodeWithText("driver • invited by driver@example.com").assertExists()
        signOut()
        signUp("pat@example.com")
        tap("Profile")
        onNodeWithText("pat@example.com • Dana Driver's Ops").assertExists()
        // Pat's own company is still listed, while the active one is the inviter's.
        onNodeWithText("Pat Picker's Ops").assertExists()
        onNodeWithText("driver • active").assertExists()
    }

    @Test
    fun inviteOfAnExistingAccountNormalisesTheEmailAndAddsTheMemberAtOnce() = runComposeUiTest {
        launchSignedUp()
        signOut()
        signUp("pat@example.com")
        signOut()
        signIn("driver@example.com")
        invite("  Pat@Example.COM ", "manager")
        onNodeWithText("Invitation created.").assertExists()
        onNodeWithText("No pending invites").assertExists()
        onNodeWithText("pat@example.com").assertExists()
        onNodeWithText("manager • active").assertExists()
        // single() also requires exactly one stored invite for the normalised address.
        assertEquals("accepted", documents("companyInvites", "invitedEmail", "pat@example.com").single().getString("status"))
    }

    @Test
    fun switchingCompanyMovesTheCompanyScopedLists() = runComposeUiTest {
        val activity = launchSignedUp()
        ViewModelProvider.create(activity)[SnapRackAppViewModel::class].createLocation(
            LocationDraft("Dock 4", LocationAddress("1 Main St", "Springfield", "IL", "62701", "US"), coordinates = null, notes = null),
        )
        // Polls up to 10 seconds, settling each round, until the location is stored.
        waitUntil(timeoutMillis = 10_000) { settle(); documents("trackedLocations", "name", "Dock 4").isNotEmpty() }
        invite("pat@example.com", "driver")
        signOut()
        signUp("pat@example.com")
        mainClock.advanceTimeBy(5_000) // the "Account created." notice covers the tab bar until it times out
        tap("Entities")
        tap("Locations")
        // Pat's active context is Dana's company, so Dana's location counts here.
        onNodeWithText("1 registered • 0 mapped").assertExists()
        tap("Profile")
        tap("Switch")
        onNodeWithText("Company context updated.").assertExists()
        onNodeWithText("pat@example.com • Pat Picker's Ops").assertExists()
        mainClock.advanceTimeBy(5_000)
        tap("Entities")
        // After the switch to Pat's own company, the location count drops to zero.
        onNodeWithText("0 registered • 0 mapped").assertExists()
    }
}
