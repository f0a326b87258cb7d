/*
 * Orders user action events by occurredAt.time ascending, so earlier events come first and equal
 * times compare as zero.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.UserActionEvent

class SnapRackAppViewModelComputeNextActionSuggestionComparator : Comparator<UserActionEvent> {
    override fun compare(
        first: UserActionEvent,
        second: UserActionEvent,
    ): Int = compareValues(first.occurredAt.time, second.occurredAt.time)
}
