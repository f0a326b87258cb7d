package com.syriria.snaprack.android.ui

/** Maps a lazy list index to the key of the item at that index. */
class InvoicesItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The lookup throws if the index is outside items, so the list given here must match the list
     * being shown.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
