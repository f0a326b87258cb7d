/*
 * Wraps the view model's debug tap registration as a parameterless function value.
 */
package com.syriria.snaprack.android.ui

internal class RegisterHiddenDebugTapAction(
    private val viewModel: SnapRackAppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.registerHiddenDebugTap()
    }
}
