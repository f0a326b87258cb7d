/*
 * Holds one invoice with its line items and a derived display number; every field after lines
 * defaults to null or false and carries optional routing, pricing, organization and soft-delete
 * audit data.
 */
package com.syriria.snaprack.android.data

import java.util.Date

data class Invoice(
    val id: String,
    val number: String,
    val numberSeq: String?,
    val createdAt: Date,
    val createdBy: String?,
    val companyId: String?,
    val companyName: String?,
    val locationId: String,
    val locationName: String,
    val subtotal: Double,
    val pdfUrl: String?,
    val kind: String,
    val lines: List<InvoiceLine>,
    val accountType: String? = null,
    val routeZone: String? = null,
    val stopSequence: Long? = null,
    val deliveryWindow: String? = null,
    val priceSource: String? = null,
    val creditReason: String? = null,
    val rootOrgId: String? = null,
    val orgId: String? = null,
    val orgPath: List<String>? = null,
    val schemaVersion: Long? = null,
    val isDeleted: Boolean = false,
    val deletedAt: Date? = null,
    val deletedBy: String? = null,
    val updatedAt: Date? = null,
    val updatedBy: String? = null,
) {
    /**
     * Prefers a non-blank numberSeq; otherwise takes the text after the last '-' in number, or all
     * of number when it has no dash, so "ABC-17" gives "17".
     */
    val displayNumber: String
        get() = numberSeq?.takeIf { it.isNotBlank() } ?: number.substringAfterLast('-', number)
}
