/*
 * Wraps switching the active company by id as a one-argument function value.
 */
package com.syriria.snaprack.android.ui

internal class SwitchActiveCompanyAction(
    private val viewModel: SnapRackAppViewModel,
) : (String) -> Unit {
    override fun invoke(companyId: String) {
        viewModel.switchActiveCompany(companyId)
    }
}
