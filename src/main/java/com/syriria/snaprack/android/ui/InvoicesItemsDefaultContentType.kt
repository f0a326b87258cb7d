package com.syriria.snaprack.android.ui

/** Default content type for lazy items: none. */
object InvoicesItemsDefaultContentType : (Any) -> Any? {
    /**
     * Returning null puts every item in the same content type, so any row can reuse any other
     * row's layout.
     */
    override fun invoke(item: Any): Any? = null
}
