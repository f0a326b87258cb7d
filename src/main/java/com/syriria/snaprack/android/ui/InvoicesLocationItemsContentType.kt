package com.syriria.snaprack.android.ui

// Maps an item index to the content type computed for the item at that position.
class InvoicesLocationItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be a valid index into items, otherwise IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
