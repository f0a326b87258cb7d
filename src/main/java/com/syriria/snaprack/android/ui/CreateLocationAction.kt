/*
 * Wraps location creation as a function value that forwards each location draft to the view model.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.LocationDraft

internal class CreateLocationAction(
    private val viewModel: SnapRackAppViewModel,
) : (LocationDraft) -> Unit {
    override fun invoke(draft: LocationDraft) {
        viewModel.createLocation(draft)
    }
}
