/*
 * Holds one item record as an immutable value: name and product codes, packing and price figures,
 * company and organization references, a deletion flag with its stamps, and created and updated
 * stamps.
 */
package com.syriria.snaprack.android.data

import java.util.Date

/**
 * Nullable fields without defaults, such as gtin, upc, internalCode, count, notes and
 * itemImageUrl, must still be passed on every construction, even as null.
 */
data class Item(
    val id: String,
    val name: String,
    val gtin: String?,
    val upc: String?,
    val internalCode: String?,
    val category: String? = null,
    val casePack: Long? = null,
    val unitsPerCase: Long? = null,
    val defaultUnitPrice: Double? = null,
    val count: Long?,
    val notes: String?,
    val itemImageUrl: String?,
    val companyId: String? = null,
    val companyName: String? = null,
    val rootOrgId: String? = null,
    val orgId: String? = null,
    val orgPath: List<String>? = null,
    val schemaVersion: Long? = null,
    val isDeleted: Boolean = false,
    val deletedAt: Date? = null,
    val deletedBy: String? = null,
    val createdAt: Date? = null,
    val updatedAt: Date? = null,
    val createdBy: String? = null,
    val updatedBy: String? = null
)
