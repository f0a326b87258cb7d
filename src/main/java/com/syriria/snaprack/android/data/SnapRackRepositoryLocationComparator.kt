/*
 * Orders locations alphabetically by name, ignoring case by comparing lowercased copies.
 */
package com.syriria.snaprack.android.data

import java.util.Comparator

class SnapRackRepositoryLocationComparator : Comparator<Location> {
    override fun compare(a: Location, b: Location): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
