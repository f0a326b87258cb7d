package com.syriria.snaprack.android.data

data class LocationAddress(
    val line1: String,
    val city: String,
    val state: String,
    val postalCode: String,
    val country: String,
)
