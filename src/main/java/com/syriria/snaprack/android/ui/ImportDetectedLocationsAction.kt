/*
 * Forwards a list of location drafts to the view model, unchanged, as one import call.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.LocationDraft

internal class ImportDetectedLocationsAction(
    private val viewModel: SnapRackAppViewModel,
) : (List<LocationDraft>) -> Unit {
    override fun invoke(drafts: List<LocationDraft>) {
        viewModel.importDetectedLocations(drafts)
    }
}
