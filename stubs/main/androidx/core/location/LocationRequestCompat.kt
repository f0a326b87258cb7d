// Stand-in for androidx.core's LocationRequestCompat: how often and after how much movement a location request
// wants updates (androidx's default minimum distance is 0 m).
package androidx.core.location

class LocationRequestCompat private constructor(val intervalMillis: Long, val minUpdateDistanceMeters: Float) {
    class Builder(private val intervalMillis: Long) {
        fun build(): LocationRequestCompat = LocationRequestCompat(intervalMillis, 0f)
    }
}
