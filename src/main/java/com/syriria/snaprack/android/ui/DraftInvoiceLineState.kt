/*
 * Pairs an item with a line id and four text values: quantity, price, multiplier factor and
 * counting mode.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.Item

internal data class DraftInvoiceLineState(
    val id: String,
    val item: Item,
    val quantity: String,
    val price: String,
    val multiplierFactor: String,
    val countingMode: String
)
