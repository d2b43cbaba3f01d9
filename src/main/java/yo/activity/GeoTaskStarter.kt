/*
 * Wraps a GeoLocationTask as a Runnable so a handler can start it later.
 */
package yo.activity

import yo.host.geolocation.GeoLocationTask

internal class GeoTaskStarter(val task: GeoLocationTask): Runnable {
    override fun run() {
        task.start()
    }
}
