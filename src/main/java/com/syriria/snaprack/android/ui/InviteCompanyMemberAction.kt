package com.syriria.snaprack.android.ui

/**
 * Argument order is company id, invited email, role, as the view model takes them; all three are
 * strings, so a mix-up would compile without complaint.
 */
internal class InviteCompanyMemberAction(
    private val viewModel: SnapRackAppViewModel,
) : (String, String, String) -> Unit {
    override fun invoke(companyId: String, invitedEmail: String, role: String) {
        viewModel.inviteCompanyMember(companyId, invitedEmail, role)
    }
}
