/*
 * Helps with a location request: checking permission and whether location is on, choosing
 * providers, ranking fixes and turning a fix into a map. completeLocationFix takes Ref holders
 * shared with its callers. The first call removes the listeners and reports the best fix, and
 * every later call returns without doing anything.
 */
package app.media

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import kotlin.jvm.internal.Ref

object LocationUtils {
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    /**
     * Either fine or coarse permission is enough.
     */
    fun hasLocationPermission(ctx: Context) =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    @Suppress("DEPRECATION")
    fun isLocationEnabled(ctx: Context): Boolean {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Before P, location counts as on if the network or GPS provider is enabled.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManagerCompat.isLocationEnabled(lm)
        } else {
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }
    }

    @Suppress("DEPRECATION")
    fun getEnabledProviders(ctx: Context): List<String> {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // On S and later, if a provider named fused exists it is the only choice, and whether it
        // is enabled is not checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && lm.allProviders.contains("fused")) {
            return listOf("fused")
        }
        // Otherwise GPS then network, kept only if present and enabled, so the list may be empty.
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { it in lm.allProviders && lm.isProviderEnabled(it) }
    }

    @JvmStatic
    fun isBetterLocation(current: Location?, candidate: Location): Boolean {
        if (current == null) return true
        // For example, a delta of 40000 ms means the candidate wins, and -40000 means it loses.
        val delta = candidate.time - current.time
        if (delta > 30_000) return true
        if (delta < -30_000) return false

        // A fix with no accuracy counts as the least accurate.
        val currentAccuracy = if (current.hasAccuracy()) current.accuracy else Float.MAX_VALUE
        val candidateAccuracy = if (candidate.hasAccuracy()) candidate.accuracy else Float.MAX_VALUE

        // Within 30 s, current 10 m and candidate 14 m: a newer candidate wins (14 <= 15), an
        // older one loses.
        return candidateAccuracy <= currentAccuracy ||
            delta > 0 && candidateAccuracy <= currentAccuracy * 1.5f
    }

    @JvmStatic
    fun locationToMap(l: Location) = hashMapOf(
        "lat" to l.latitude,
        "lng" to l.longitude,
        "acc" to if (l.hasAccuracy()) l.accuracy.toDouble() else null,
        "at" to l.time,
        "spd" to if (l.hasSpeed()) l.speed.toDouble() else null,
        "hdg" to if (l.hasBearing()) l.bearing.toDouble() else null,
    )

    @JvmStatic
    fun completeLocationFix(
        completed: Ref.BooleanRef,
        updates: ArrayList<LocationListenerCompat>,
        lm: LocationManager,
        best: Ref.ObjectRef<Location?>,
        onResult: SuccessCallback,
    ) {
        // The completed flag makes this run only once per request.
        if (completed.element) return
        completed.element = true
        updates.forEach { LocationManagerCompat.removeUpdates(lm, it) }

        // Only report a fix that is at most two minutes old
        val location = best.element
        // For example, a fix three minutes old is over 120000 ms and reports null.
        val result = if (location != null && System.currentTimeMillis() - location.time <= 120_000) {
            locationToMap(location)
        } else {
            null
        }
        onResult.invoke(result)
    }
}
