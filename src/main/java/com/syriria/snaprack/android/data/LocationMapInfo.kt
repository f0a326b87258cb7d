/*
 * Holds map place data with a required name and placemark, and an optional phone number and url.
 */
package com.syriria.snaprack.android.data

data class LocationMapInfo(
    val name: String,
    val phoneNumber: String?,
    val url: String?,
    val placemark: String,
)
