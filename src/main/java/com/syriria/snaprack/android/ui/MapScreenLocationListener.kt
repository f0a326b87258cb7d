package com.syriria.snaprack.android.ui

import android.location.Location
import androidx.compose.runtime.MutableState
import androidx.core.location.LocationListenerCompat

internal class MapScreenLocationListener(
    private val onUpdateForegroundFleetPresence: (
        companyId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        headingDegrees: Double?,
        speedMetersPerSecond: Double?,
        locationId: String?,
        locationName: String?
    ) -> Unit,
    private val companyId: String,
    private val shareState: MutableState<MapShareState>
) : LocationListenerCompat {
    override fun onLocationChanged(location: Location) {
        // Any fix, even one without accuracy, marks sharing as live.
        shareState.value = MapShareState.Sharing
        // A missing accuracy, bearing or speed is sent as null rather than the platform's 0.
        // The stop id and name are always null from this listener.
        onUpdateForegroundFleetPresence(
            companyId,
            location.latitude,
            location.longitude,
            location.accuracy.takeIf { location.hasAccuracy() }?.toDouble(),
            location.bearing.takeIf { location.hasBearing() }?.toDouble(),
            location.speed.takeIf { location.hasSpeed() }?.toDouble(),
            null,
            null
        )
    }
}
