package com.syriria.snaprack.android.ui

// Default per-item selector used when no explicit key is given: always null.
object InvoicesLocationItemsNullKey : (Any?) -> Any? {
    /**
     * Returns null for every input, so no item gets an explicit key.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
