/*
 * Immutable key, label and on/off state for one flag.
 */
package com.syriria.snaprack.android.data

data class FeatureFlag(
    val key: String,
    val label: String,
    val enabled: Boolean,
)
