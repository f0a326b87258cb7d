package com.syriria.snaprack.android.ui

/** Maps a lazy list index to the content type of the item at that index. */
class InvoicesItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The index must be within items; the result is whatever contentType returns for that element,
     * null included.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
