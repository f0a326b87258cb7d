package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.RolloutFlagSetting
import com.syriria.snaprack.android.data.UserProfile
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Supplies the rollout flag stream for a profile, one upstream flow per invocation; a null profile
 * is treated like one without a company.
 */
internal class RolloutFlagsLatestCollector(
    private val viewModel: SnapRackAppViewModel
) {
    suspend operator fun invoke(collector: FlowCollector<List<RolloutFlagSetting>>, profile: UserProfile?) {
        val companyId = profile?.activeCompanyId
        // Without an active company there is nothing to observe, so an empty list is emitted instead.
        val flow = if (companyId.isNullOrBlank()) flowOf(emptyList()) else viewModel.repository.observeRolloutFlags(companyId)
        // emitAll suspends until the repository flow completes, so callers expecting switching
        // must cancel this collection.
        collector.emitAll(flow)
    }
}
