/*
 * Wraps invoice creation as a one-argument function value that passes the draft straight to the
 * view model.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.InvoiceDraft

internal class CreateInvoiceAction(
    private val viewModel: SnapRackAppViewModel,
) : (InvoiceDraft) -> Unit {
    override fun invoke(draft: InvoiceDraft) {
        viewModel.createInvoice(draft)
    }
}
