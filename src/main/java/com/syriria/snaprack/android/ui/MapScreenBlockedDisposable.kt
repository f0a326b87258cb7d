/*
 * Effect cleanup that does nothing when its effect is disposed.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.runtime.DisposableEffectResult

internal class MapScreenBlockedDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
