/*
 * Wraps Android's LocationManager for GeoLocationTask, which either reads the last fix or
 * registers a listener and later removes it. The provider is chosen afresh on each call.
 */
package yo.host.geolocation

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.os.Looper

/**
 * The host's source of geo locations: Android's LocationManager, through its GPS provider when
 * that is on, else its network provider.
 */
class GeoLocationMonitor(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager

    /**
     * This is a getter, so each use checks GPS again. With GPS off, the network provider is used
     * without checking whether it is on.
     */
    private val provider: String
        get() = if (manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) android.location.LocationManager.GPS_PROVIDER else android.location.LocationManager.NETWORK_PROVIDER

    /**
     * SuppressLint only silences lint, so the caller must hold the permissions that
     * PermissionsHelper lists.
     */
    @SuppressLint("MissingPermission")
    fun getLastLocation(): Location? = manager.getLastKnownLocation(provider)

    @SuppressLint("MissingPermission")
    fun requestUpdates(listener: LocationListener) {
        // Zero minimum time and distance ask for every fix, and the listener is called on the main
        // looper.
        manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
    }

    fun removeUpdates(listener: LocationListener) {
        manager.removeUpdates(listener)
    }
}
