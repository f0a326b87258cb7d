/*
 * Streams the user's profile, looked up by uid, into the collector. With no user, it emits a
 * single null and returns. Otherwise, emitAll suspends until the repository flow completes.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.AuthUser
import com.syriria.snaprack.android.data.UserProfile

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun SnapRackAppViewModel.emitProfile(
    collector: FlowCollector<UserProfile?>,
    user: AuthUser?,
) {
    val flow = if (user == null) {
        flowOf(null)
    } else {
        repository.observeProfile(user.uid)
    }
    collector.emitAll(flow)
}
