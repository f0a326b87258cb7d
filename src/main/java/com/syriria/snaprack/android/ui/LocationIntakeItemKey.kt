/*
 * Turns an index into a key by passing it and its list pair to the wrapped function.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.LocationDraft

class LocationIntakeItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Pair<String, LocationDraft>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
