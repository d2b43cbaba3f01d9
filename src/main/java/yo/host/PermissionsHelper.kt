package yo.host

import android.Manifest

object PermissionsHelper {
    /**
     * The permissions that geo location asks for.
     */
    fun getPermissions(): Array<String> = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
}
