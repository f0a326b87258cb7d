// Stand-in for androidx.core's LocationListenerCompat: a LocationListener (SDK 35's has defaults for its status callbacks).
package androidx.core.location

import android.location.LocationListener

interface LocationListenerCompat : LocationListener
