/*
 * Immutable row pairing a user's company membership fields with an invoice count and a sales
 * total.
 */
package com.syriria.snaprack.android.data

import java.util.Date

/**
 * Every field is required, and only lastInvoiceAt and lastLocationName may be null.
 */
data class DriverActivitySummary(
    val userId: String,
    val userName: String,
    val userEmail: String,
    val companyId: String,
    val companyName: String,
    val role: String,
    val membershipStatus: String,
    val invoiceCount: Int,
    val totalSales: Double,
    val lastInvoiceAt: Date?,
    val lastLocationName: String?,
)
