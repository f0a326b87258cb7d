/*
 * Wraps composable content in Material 3 theming that uses one fixed light color scheme.
 */
package com.syriria.snaprack.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Built once at file level; any color role not passed here keeps the lightColorScheme default.
 */
private val SnapRackLightColors = lightColorScheme(
    primary = Color(0xFFFF0000),
    onPrimary = Color.White,
    secondary = Color(0xFFCD4661),
    onSecondary = Color.White,
    background = Color(0xFFF5F6F8),
    surface = Color.White,
    onBackground = Color(0xFF141A1E),
    onSurface = Color(0xFF141A1E),
    onSurfaceVariant = Color(0xFF4F5B65),
    outline = Color(0xFFD9D9D9)
)

@Composable
fun SnapRackTheme(content: @Composable () -> Unit) {
    // Typography is read from the enclosing MaterialTheme, so the existing typography passes
    // through unchanged.
    MaterialTheme(
        colorScheme = SnapRackLightColors,
        typography = MaterialTheme.typography,
        content = content
    )
}
