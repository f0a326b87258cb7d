/*
 * Forwards the active company's invoices from the repository into the collector, or emits one
 * empty list when the profile or its active company id is missing.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.Invoice
import com.syriria.snaprack.android.data.UserProfile
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun collectInvoices(
    collector: FlowCollector<List<Invoice>>,
    model: SnapRackAppViewModel,
    profile: UserProfile?
) {
    val activeCompanyId = profile?.activeCompanyId
    // Blank ids, not just null ones, take the empty branch.
    val flow = if (activeCompanyId.isNullOrBlank()) {
        flowOf<List<Invoice>>(emptyList())
    } else {
        model.repository.observeInvoices(activeCompanyId)
    }
    collector.emitAll(flow)
}
