/*
 * Represents a message thread whose id, title, body and status are all required, non-null strings.
 */
package com.syriria.snaprack.android.data

data class MessageThread(
    val id: String,
    val title: String,
    val body: String,
    val status: String,
)
