/*
 * Holds one invoice line: item id, name snapshot, units, price and multiplier, plus optional code,
 * case size, price source and credit reason.
 */
package com.syriria.snaprack.android.data

/**
 * As a data class, equality, hashCode and copy() cover all ten properties; the last four default
 * to null when omitted.
 */
data class InvoiceLine(
    val itemId: String, val nameSnapshot: String, val units: Long, val price: Double,
    val multiplier: UnitMultiplier, val countingMode: String,
    val internalCode: String? = null, val unitsPerCase: Long? = null, val priceSource: String? = null,
    val creditReason: String? = null,
)
