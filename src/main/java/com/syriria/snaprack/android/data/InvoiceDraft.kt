/*
 * Holds an invoice's location, subtotal, PDF link, kind and lines, without Invoice's id, numbering
 * or audit fields.
 */
package com.syriria.snaprack.android.data

data class InvoiceDraft(
    val locationId: String,
    val locationName: String,
    val subtotal: Double,
    val pdfUrl: String?,
    val kind: String,
    val lines: List<InvoiceLine>,
)
