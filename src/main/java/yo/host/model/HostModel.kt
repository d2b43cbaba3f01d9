/*
 * Holds the host's LocationManager, whose geo location monitor the Host sets.
 */
package yo.host.model

import yo.lib.model.location.LocationManager

class HostModel {
    val locationManager = LocationManager()
}
