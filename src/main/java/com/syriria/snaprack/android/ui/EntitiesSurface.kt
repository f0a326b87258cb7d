/*
 * Lists three surfaces, each with a lowercase key and a display label.
 */
package com.syriria.snaprack.android.ui

internal enum class EntitiesSurface(val key: String, val label: String) {
    Index("index", "Index"),
    Items("items", "Items"),
    Locations("locations", "Locations")
}
