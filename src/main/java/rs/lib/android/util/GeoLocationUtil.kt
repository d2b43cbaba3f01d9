package rs.lib.android.util

import android.content.Context
import android.location.LocationManager

object GeoLocationUtil {
    /**
     * Whether the device can tell where it is: its GPS or network location is on.
     */
    fun isAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
}
