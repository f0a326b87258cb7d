/*
 * Forwards the active company's pending invites from the repository into the collector, or a
 * single empty list when the profile is null or its active company id is null or blank.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.CompanyInvite
import com.syriria.snaprack.android.data.UserProfile
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun collectPendingInvites(
    collector: FlowCollector<List<CompanyInvite>>,
    model: SnapRackAppViewModel,
    profile: UserProfile?
) {
    val activeCompanyId = profile?.activeCompanyId
    val flow = if (activeCompanyId.isNullOrBlank()) {
        flowOf<List<CompanyInvite>>(emptyList())
    } else {
        model.repository.observePendingInvites(activeCompanyId)
    }
    collector.emitAll(flow)
}
