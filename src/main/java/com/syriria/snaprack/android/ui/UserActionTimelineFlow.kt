/*
 * Forwards one user's action timeline within one company into the collector, taking both from the
 * pair; a null user or a null or blank company id yields one empty list.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.AuthUser
import com.syriria.snaprack.android.data.UserActionEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun collectUserActionTimeline(
    collector: FlowCollector<List<UserActionEvent>>,
    model: SnapRackAppViewModel,
    pair: Pair<AuthUser?, String?>
) {
    val user = pair.first
    val companyId = pair.second
    val flow = if (user == null || companyId.isNullOrBlank()) {
        flowOf<List<UserActionEvent>>(emptyList())
    } else {
        // The repository takes the company id first, then the user's uid.
        model.repository.observeUserActionTimeline(companyId, user.uid)
    }
    collector.emitAll(flow)
}
