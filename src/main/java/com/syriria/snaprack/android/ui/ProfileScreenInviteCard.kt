/*
 * A form card that collects a teammate's email and role and sends an invite for the profile's
 * active company. Both field values live in MutableState owned by the caller, so typing writes
 * straight back to the caller's state and the caller controls reset and persistence. Pressing the
 * button reads the current values, calls the invite callback, and then clears the fields back to
 * their defaults.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syriria.snaprack.android.data.UserProfile

@Composable
internal fun ProfileScreenInviteCard(
    invitedEmail: MutableState<String>,
    invitedRole: MutableState<String>,
    profile: UserProfile,
    onInviteCompanyMember: (companyId: String, invitedEmail: String, role: String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Invite teammate", fontWeight = FontWeight.SemiBold)
        // Each edit replaces the whole value in the caller's state. Recomposition then shows the
        // new text.
        OutlinedTextField(
            value = invitedEmail.value,
            onValueChange = { invitedEmail.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            singleLine = true
        )
        OutlinedTextField(
            value = invitedRole.value,
            onValueChange = { invitedRole.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Role") },
            singleLine = true
        )
        Button(
            onClick = {
                // Only invite when a company is active; a blank role falls back to "driver"
                profile.activeCompanyId?.takeIf(String::isNotBlank)?.let { companyId ->
                    onInviteCompanyMember(companyId, invitedEmail.value, invitedRole.value.ifBlank { "driver" })
                    // The reset happens only after the callback returns, so the values sent are
                    // the ones read before clearing.
                    invitedEmail.value = ""
                    // The role resets to "driver" rather than empty, so the next invite shows the
                    // same default the fallback would send.
                    invitedRole.value = "driver"
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Send invite")
        }
    }
}
