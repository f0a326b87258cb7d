/*
 * Orders user action events most recent first by occurredAt.
 */
package com.syriria.snaprack.android.data

import java.util.Comparator

private class UserActionOccurredAtComparator : Comparator<UserActionEvent> {
    override fun compare(
        first: UserActionEvent,
        second: UserActionEvent,
    ): Int {
        // Comparing second to first reverses the natural ascending order.
        return second.occurredAt.compareTo(first.occurredAt)
    }
}
