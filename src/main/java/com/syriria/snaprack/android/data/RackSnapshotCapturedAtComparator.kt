/*
 * Orders rack snapshots newest first by capture time.
 */
package com.syriria.snaprack.android.data

import java.util.Comparator

private class RackSnapshotCapturedAtComparator : Comparator<RackSnapshot> {
    override fun compare(
        first: RackSnapshot,
        second: RackSnapshot,
    ): Int {
        // The arguments are swapped, so a later capturedAt sorts earlier.
        return second.capturedAt.compareTo(first.capturedAt)
    }
}
