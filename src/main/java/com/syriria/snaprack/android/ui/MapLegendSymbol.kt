/*
 * Names six legend symbol kinds as plain constants with no data.
 */
package com.syriria.snaprack.android.ui

internal enum class MapLegendSymbol {
    All,
    Driver,
    Location,
    Attention,
    Unlocated,
    Unmapped,
}
