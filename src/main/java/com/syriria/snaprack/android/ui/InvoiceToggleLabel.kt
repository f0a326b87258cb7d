/*
 * Shows "Hide Lines" when this invoice's id equals the shared expandedInvoiceId, otherwise "View
 * Lines". It only reads that state and never changes it.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.syriria.snaprack.android.data.Invoice

@Composable
fun RowScope.InvoiceToggleLabel(invoice: Invoice, expandedInvoiceId: MutableState<String>) {
    Text(if (expandedInvoiceId.value == invoice.id) "Hide Lines" else "View Lines")
}
