/*
 * Forwards the active company's membership list from the repository into the collector, logging
 * the company id it received first.
 */
package com.syriria.snaprack.android.ui

import android.util.Log
import com.syriria.snaprack.android.data.CompanyMembership
import com.syriria.snaprack.android.data.UserProfile
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun collectCompanyMemberships(
    collector: FlowCollector<List<CompanyMembership>>,
    model: SnapRackAppViewModel,
    profile: UserProfile?
) {
    val activeCompanyId = profile?.activeCompanyId
    Log.d("SnapRackAppViewModel", "companyMemberships flatMapLatest: activeCompanyId=$activeCompanyId")
    // A null profile, a null id or a blank id such as "  " all yield a single empty list instead
    // of a repository query.
    val flow = if (activeCompanyId.isNullOrBlank()) {
        flowOf<List<CompanyMembership>>(emptyList())
    } else {
        model.repository.observeCompanyMemberships(activeCompanyId)
    }
    collector.emitAll(flow)
}
