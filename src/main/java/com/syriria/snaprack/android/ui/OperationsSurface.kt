/*
 * Enumerates four operations surfaces, each with a lowercase hyphenated key and a display label.
 */
package com.syriria.snaprack.android.ui

internal enum class OperationsSurface(
    val key: String,
    val label: String,
) {
    Board("board", "Board"),
    Invoices("invoices", "Invoices"),
    ItemIntake("item-intake", "Item intake"),
    LocationIntake("location-intake", "Location intake"),
}
