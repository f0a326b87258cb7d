/*
 * Ties an item id to a label; both required and enabled default to true, and instruction defaults
 * to null.
 */
package com.syriria.snaprack.android.data

data class LocationItemExpectation(
    val itemId: String,
    val label: String,
    val required: Boolean = true,
    val enabled: Boolean = true,
    val instruction: String? = null,
)
