// Stand-in for androidx.core's LocationManagerCompat, delegating to the platform LocationManager.
package androidx.core.location

import android.location.LocationManager

object LocationManagerCompat {
    @JvmStatic
    fun removeUpdates(locationManager: LocationManager, listener: LocationListenerCompat) {
        locationManager.removeUpdates(listener)
    }
}
