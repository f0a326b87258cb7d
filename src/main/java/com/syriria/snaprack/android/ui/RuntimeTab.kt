/*
 * Defines the five top-level tabs, each with a title, a lens string, a short subtitle and an
 * outlined Material icon; every entry here passes an empty lens.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class RuntimeTab(
    val title: String,
    val lens: String,
    val subtitle: String,
    val icon: ImageVector,
) {
    Map("Map", "", "Places and coverage", Icons.Outlined.Map),
    /**
     * The auto-mirrored icon flips horizontally in right-to-left layouts, unlike the other tab
     * icons.
     */
    Timeline("Timeline", "", "Recent activity", Icons.AutoMirrored.Outlined.ReceiptLong),
    Entities("Entities", "", "Records", Icons.Outlined.Inventory2),
    Operations("Operations", "", "Start work", Icons.Outlined.Build),
    Insights("Insights", "", "Attention", Icons.Outlined.Verified),
}
