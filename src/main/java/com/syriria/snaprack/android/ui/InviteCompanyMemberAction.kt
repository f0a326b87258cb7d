package com.syriria.snaprack.android.ui

/**
 * Argument order is email, role, display name; all three are strings, so a mix-up compiles without
 * complaint.
 */
internal class InviteCompanyMemberAction(
    private val viewModel: SnapRackAppViewModel,
) : (String, String, String) -> Unit {
    override fun invoke(email: String, role: String, displayName: String) {
        viewModel.inviteCompanyMember(email, role, displayName)
    }
}
