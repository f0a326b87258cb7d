/*
 * Wraps a location update as a function value, where the location id comes first and the draft
 * second.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.LocationDraft

internal class UpdateLocationAction(
    private val viewModel: SnapRackAppViewModel,
) : (String, LocationDraft) -> Unit {
    override fun invoke(locationId: String, draft: LocationDraft) {
        viewModel.updateLocation(locationId, draft)
    }
}
