package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Identity and company: who is signed in, the companies to switch between, an invite for the
 * active company with its pending invites, the active company's team, and sign-out.
 */
@Composable
internal fun ProfileScreen(model: SnapRackAppViewModel) {
    val authUser by model.authUser.collectAsStateWithLifecycle()
    val profile by model.profile.collectAsStateWithLifecycle()
    val memberships by model.memberships.collectAsStateWithLifecycle()
    val pendingInvites by model.pendingInvites.collectAsStateWithLifecycle()
    val companyMemberships by model.companyMemberships.collectAsStateWithLifecycle()
    val invitedEmail = remember { mutableStateOf("") }
    val invitedRole = remember { mutableStateOf("driver") }
    val onSwitchCompany = remember(model) { SwitchActiveCompanyAction(model) }
    val onInviteCompanyMember = remember(model) { InviteCompanyMemberAction(model) }

    HeroCard(
        title = "${profile?.firstName.orEmpty()} ${profile?.lastName.orEmpty()}".trim().ifBlank { authUser?.displayName ?: authUser?.email.orEmpty() },
        body = "${authUser?.email.orEmpty()} • ${profile?.activeCompanyName ?: "No active company"}",
    )
    Text("Companies", fontWeight = FontWeight.SemiBold)
    memberships.forEach { membership ->
        Card(modifier = Modifier.fillMaxWidth()) { ProfileScreenCompanyItem(membership, profile, onSwitchCompany) }
    }
    profile?.let { current ->
        Card(modifier = Modifier.fillMaxWidth()) { ProfileScreenInviteCard(invitedEmail, invitedRole, current, onInviteCompanyMember) }
    }
    Text("Pending invites", fontWeight = FontWeight.SemiBold)
    if (pendingInvites.isEmpty()) InfoCard(title = "No pending invites", body = "An invite waits here until that person has an account.")
    pendingInvites.forEach { invite -> InfoCard(title = invite.invitedEmail, body = "${invite.role} • invited by ${invite.invitedByEmail}") }
    Text("Team", fontWeight = FontWeight.SemiBold)
    companyMemberships.forEach { member -> InfoCard(title = member.userEmail, body = "${member.role} • ${member.status}") }
    Button(onClick = model::signOut, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
}
