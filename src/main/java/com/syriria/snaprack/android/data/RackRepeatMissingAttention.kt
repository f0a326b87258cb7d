/*
 * Holds a flag, the repeated labels, a count, a day window and note text.
 */
package com.syriria.snaprack.android.data

data class RackRepeatMissingAttention(
    val active: Boolean,
    val repeatedLabels: List<String>,
    val occurrenceCount: Int,
    val windowDays: Int,
    val note: String
)
