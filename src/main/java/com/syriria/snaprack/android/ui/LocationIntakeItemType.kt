package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.LocationDraft

class LocationIntakeItemType(
    private val items: List<Pair<String, LocationDraft>>,
) : (Int) -> Any? {
    /**
     * Always returns null, so every row shares one content type; the index lookup still throws
     * when out of range.
     */
    override fun invoke(index: Int): Any? {
        // Items carry no content type; the lookup only checks the index.
        items[index]
        return null
    }
}
