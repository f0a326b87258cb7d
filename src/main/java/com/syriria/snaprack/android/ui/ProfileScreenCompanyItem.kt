/*
 * Renders one company membership as a padded column with the company name, then the role and
 * email, then either an active-context label or a Switch button. The composable holds no state of
 * its own. It decides which of the last two to show by comparing ids with the profile, and it
 * hands switching to the caller by passing the membership's company id.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syriria.snaprack.android.data.CompanyMembership
import com.syriria.snaprack.android.data.UserProfile

@Composable
internal fun ProfileScreenCompanyItem(
    membership: CompanyMembership,
    profile: UserProfile?,
    onSwitchCompany: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(membership.companyName, fontWeight = FontWeight.SemiBold)
        Text("${membership.role} • ${membership.userEmail}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // A null profile makes the left side null, which never equals the membership's id. In that
        // case every membership shows the Switch button.
        if (profile?.activeCompanyId == membership.companyId) {
            Text("Active context", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        } else {
            // The button sends only the id. The caller must update the profile so that this item
            // turns into the active label.
            OutlinedButton(onClick = { onSwitchCompany(membership.companyId) }) {
                Text("Switch")
            }
        }
    }
}
