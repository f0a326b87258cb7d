/*
 * Pairs a base unit with a factor; the defaults describe a single "each".
 */
package com.syriria.snaprack.android.data

data class UnitMultiplier(
    val baseUnit: String = "each",
    val factor: Long = 1,
)
