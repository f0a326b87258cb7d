// Stand-in for androidx.core's LocationManagerCompat, delegating to the platform LocationManager.
package androidx.core.location

import android.location.LocationManager
import android.os.Looper

object LocationManagerCompat {
    @JvmStatic
    fun requestLocationUpdates(
        locationManager: LocationManager,
        provider: String,
        locationRequest: LocationRequestCompat,
        listener: LocationListenerCompat,
        looper: Looper,
    ) {
        // Only the interval and the minimum distance reach the platform; androidx also passes the
        // request's other settings.
        locationManager.requestLocationUpdates(
            provider,
            locationRequest.intervalMillis,
            locationRequest.minUpdateDistanceMeters,
            listener,
            looper,
        )
    }

    @JvmStatic
    fun removeUpdates(locationManager: LocationManager, listener: LocationListenerCompat) {
        locationManager.removeUpdates(listener)
    }
}
