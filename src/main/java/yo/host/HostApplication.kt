/*
 * Sets up the platform first, since the host's LocationManager reads its context, then creates and
 * starts the host.
 */
package yo.host

import android.app.Application
import rs.lib.Platform

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Platform.init(this)
        Host(this).start()
    }
}
