/*
 * Turns each upstream list of user action events into a nullable next-action suggestion computed
 * by the view model.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.NextActionSuggestion
import com.syriria.snaprack.android.data.UserActionEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NextActionSuggestionFlow(
    private val source: Flow<List<UserActionEvent>>,
    private val viewModel: SnapRackAppViewModel
) : Flow<NextActionSuggestion?> {
    override suspend fun collect(collector: FlowCollector<NextActionSuggestion?>) {
        // One suggestion is emitted per upstream list, in the same order, and nothing is cached
        // between collections.
        source.collect { items -> collector.emit(viewModel.computeNextActionSuggestion(items)) }
    }
}
