/*
 * Pairs a user with its profile's active company id, null when the profile is missing.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.AuthUser
import com.syriria.snaprack.android.data.UserProfile

internal fun actionTimeline(user: AuthUser, profile: UserProfile?): Pair<AuthUser, String?> = user to profile?.activeCompanyId
