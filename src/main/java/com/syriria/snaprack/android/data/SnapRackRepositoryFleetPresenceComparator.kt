/*
 * Orders fleet presence records newest first; a missing updatedAt counts as 0L, so those records
 * sort last.
 */
package com.syriria.snaprack.android.data

import java.util.Comparator

class SnapRackRepositoryFleetPresenceComparator : Comparator<FleetPresenceRecord> {
    override fun compare(a: FleetPresenceRecord, b: FleetPresenceRecord): Int =
        compareValues(b.updatedAt?.time ?: 0L, a.updatedAt?.time ?: 0L)
}
