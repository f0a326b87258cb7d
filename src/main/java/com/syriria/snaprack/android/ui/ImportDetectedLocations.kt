/*
 * Turns the view model's import of detected location drafts into a function value that takes the
 * list.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.LocationDraft

private class ImportDetectedLocations(private val viewModel: SnapRackAppViewModel) : (List<LocationDraft>) -> Unit {
    override fun invoke(locations: List<LocationDraft>) {
        viewModel.importDetectedLocations(locations)
    }
}
