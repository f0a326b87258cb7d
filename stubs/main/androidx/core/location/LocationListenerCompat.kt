// Stand-in for androidx.core's LocationListenerCompat: a LocationListener whose status callbacks have defaults.
package androidx.core.location

import android.location.LocationListener
import android.os.Bundle

interface LocationListenerCompat : LocationListener {
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
