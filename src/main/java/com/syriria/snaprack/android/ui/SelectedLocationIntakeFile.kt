/*
 * Bundles a chosen file's name, MIME type, bytes and optional preview bitmap.
 */
package com.syriria.snaprack.android.ui

import android.graphics.Bitmap

/**
 * Generated equals and hashCode compare fileBytes by array reference, not content.
 */
internal data class SelectedLocationIntakeFile(
    val fileName: String,
    val mimeType: String,
    val fileBytes: ByteArray,
    val previewBitmap: Bitmap? = null
)
