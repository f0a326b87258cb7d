/*
 * One item's required name, with nullable codes, count, notes and image URL.
 */
package com.syriria.snaprack.android.data

data class ItemDraft(
    val name: String,
    val gtin: String?,
    val upc: String?,
    val internalCode: String?,
    val count: Long?,
    val notes: String?,
    val itemImageUrl: String?,
)
