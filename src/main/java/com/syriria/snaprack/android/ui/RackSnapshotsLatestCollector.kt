package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.RackSnapshot
import com.syriria.snaprack.android.data.UserProfile
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Supplies the rack snapshot stream for a profile; a null profile yields an empty list.
 */
internal class RackSnapshotsLatestCollector(
    private val viewModel: SnapRackAppViewModel
) {
    suspend operator fun invoke(collector: FlowCollector<List<RackSnapshot>>, profile: UserProfile?) {
        val companyId = profile?.activeCompanyId
        // Without an active company there is nothing to observe, so an empty list is emitted instead.
        val flow = if (companyId.isNullOrBlank()) flowOf(emptyList()) else viewModel.repository.observeRackSnapshots(companyId)
        // emitAll keeps this call suspended for the whole life of the repository flow.
        collector.emitAll(flow)
    }
}
