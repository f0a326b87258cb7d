/*
 * Forwards the active company's action timeline from the repository into the collector, falling
 * back to one empty list when no company is selected.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.UserActionEvent
import com.syriria.snaprack.android.data.UserProfile
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun collectCompanyActionTimeline(
    collector: FlowCollector<List<UserActionEvent>>,
    model: SnapRackAppViewModel,
    profile: UserProfile?
) {
    val activeCompanyId = profile?.activeCompanyId
    val flow = if (activeCompanyId.isNullOrBlank()) {
        flowOf<List<UserActionEvent>>(emptyList())
    } else {
        model.repository.observeCompanyActionTimeline(activeCompanyId)
    }
    // emitAll suspends here for as long as the chosen flow keeps emitting.
    collector.emitAll(flow)
}
