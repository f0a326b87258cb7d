/*
 * Orders user action events newest first by comparing occurredAt milliseconds with the arguments
 * swapped.
 */
package com.syriria.snaprack.android.data

import java.util.Comparator

class SnapRackRepositoryCompanyActionTimelineComparator : Comparator<UserActionEvent> {
    override fun compare(a: UserActionEvent, b: UserActionEvent): Int =
        compareValues(b.occurredAt.time, a.occurredAt.time)
}
