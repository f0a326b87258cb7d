/*
 * Effect cleanup that stops location updates for the held listener when the effect leaves
 * composition or restarts. Without it, the listener keeps getting updates after the screen is
 * gone.
 */
package com.syriria.snaprack.android.ui

import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat

internal class MapScreenLocationDisposable(
    private val locationManager: LocationManager,
    private val listener: LocationListenerCompat,
) : DisposableEffectResult {
    override fun dispose() {
        LocationManagerCompat.removeUpdates(locationManager, listener)
    }
}
