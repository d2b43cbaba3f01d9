package yo.host

import android.content.Context
import rs.lib.Platform
import rs.lib.core.Task
import yo.host.future.HostFuture
import yo.host.geolocation.GeoLocationMonitor
import yo.host.model.HostModel
import yo.host.model.options.HostPreferences

/**
 * The app's host: its model and its services, created when the app starts.
 */
class Host(val context: Context) {
    @JvmField
    val model = HostModel()

    init {
        instance = this
        model.locationManager.geoLocationMonitor = GeoLocationMonitor(context)
    }

    /**
     * Runs the task later, on the main thread.
     */
    fun execute(task: Task): HostFuture {
        val future = HostFuture(task)
        Platform.getInstance().mainThreadController.post { future.run() }
        return future
    }

    fun getSettings(): HostPreferences = HostPreferences

    companion object {
        private var instance: Host? = null

        @JvmStatic
        fun geti(): Host = instance ?: throw IllegalStateException("Host is not created")
    }
}
