package com.syriria.snaprack.android.ui

// Maps an item index to the content type computed for the item at that position.
class RuntimeScaffoldInvoicesScreen5ItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * p1 must be a valid index into items, otherwise IndexOutOfBoundsException is thrown.
     */
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
