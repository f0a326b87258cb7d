/*
 * Streams fleet presence records for the profile's active company into the collector.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.FleetPresenceRecord
import com.syriria.snaprack.android.data.UserProfile

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun SnapRackAppViewModel.emitFleetPresence(
    collector: FlowCollector<List<FleetPresenceRecord>>,
    profile: UserProfile?,
) {
    val companyId = profile?.activeCompanyId
    // Without a profile or with a null or blank company id, one empty list is emitted and the call
    // returns. Otherwise, emitAll suspends while the repository flow is collected.
    val flow = if (!companyId.isNullOrBlank()) {
        repository.observeFleetPresence(companyId)
    } else {
        flowOf(emptyList())
    }
    collector.emitAll(flow)
}
