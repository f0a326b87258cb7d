/*
 * Holds one photo's id and url, with a label that may be null.
 */
package com.syriria.snaprack.android.data

data class RackSnapshotPhoto(
    val id: String,
    val url: String,
    val label: String?
)
