/*
 * Lets a click handler close the runtime environment dialog by calling the view model.
 */
package com.syriria.snaprack.android.ui

internal class DismissRuntimeEnvironmentOnClick(private val viewModel: SnapRackAppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissRuntimeEnvironmentDialog()
    }
}
