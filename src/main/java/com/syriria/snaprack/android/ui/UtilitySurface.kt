/*
 * Utility screens, each with a title, subtitle and lens; the lens is empty for both entries.
 */
package com.syriria.snaprack.android.ui

internal enum class UtilitySurface(val title: String, val lens: String, val subtitle: String) {
    Profile("Profile", "", "Identity and company"),
    DeveloperTools("Advanced Settings", "", "Supervised controls")
}
