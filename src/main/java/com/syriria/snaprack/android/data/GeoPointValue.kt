package com.syriria.snaprack.android.data

data class GeoPointValue(
    val latitude: Double,
    val longitude: Double,
)
