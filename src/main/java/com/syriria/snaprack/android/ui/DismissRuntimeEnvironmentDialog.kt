/*
 * Exposes the view model's runtime environment dialog dismissal as a no-argument function value.
 */
package com.syriria.snaprack.android.ui

private class DismissRuntimeEnvironmentDialog(private val viewModel: SnapRackAppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissRuntimeEnvironmentDialog()
    }
}
