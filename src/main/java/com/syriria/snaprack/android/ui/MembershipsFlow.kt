/*
 * Forwards the given user's company memberships, looked up by uid, into the collector after
 * logging the uid; a null user gets one empty list.
 */
package com.syriria.snaprack.android.ui

import android.util.Log
import com.syriria.snaprack.android.data.AuthUser
import com.syriria.snaprack.android.data.CompanyMembership
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun collectMemberships(
    collector: FlowCollector<List<CompanyMembership>>,
    model: SnapRackAppViewModel,
    user: AuthUser?
) {
    Log.d("SnapRackAppViewModel", "memberships flatMapLatest: user=${user?.uid}")
    // Only the user's nullness is checked; the uid itself is not tested for blankness, unlike the
    // company ids in the other collectors.
    val flow = if (user == null) {
        flowOf<List<CompanyMembership>>(emptyList())
    } else {
        model.repository.observeMemberships(user.uid)
    }
    collector.emitAll(flow)
}
