/*
 * Immutable record of one user's account and profile details, where the image, phone number and
 * active company fields may be null.
 */
package com.syriria.snaprack.android.data

data class UserProfile(
    val id: String,
    val email: String,
    val username: String,
    val firstName: String,
    val lastName: String,
    val bio: String,
    val imageResource: String?,
    val phoneNumber: String?,
    val coinCount: Long,
    val activeCompanyId: String?,
    val activeCompanyName: String?
)
