package yo.host

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import rs.lib.Platform
import rs.lib.core.Task
import yo.host.future.HostFuture
import yo.host.geolocation.GeoLocationMonitor
import yo.host.model.HostModel
import yo.host.model.options.HostPreferences
import yo.notification.temperatureleap.TemperatureLeapNotificationController

/**
 * The app's host: its model and its services, created when the app starts.
 */
class Host(val context: Context) {
    @JvmField
    val model = HostModel()

    /**
     * Values that the app's remote configuration may change; these are the app's defaults.
     */
    val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance().apply {
        setDefaults(mapOf("temperature_leap_threshold" to 7L))
    }

    private lateinit var temperatureLeapController: TemperatureLeapNotificationController

    init {
        instance = this
        model.locationManager.geoLocationMonitor = GeoLocationMonitor(context)
    }

    /**
     * Creates and starts the app's services; they reach the host through geti().
     */
    fun start() {
        temperatureLeapController = TemperatureLeapNotificationController(context)
        temperatureLeapController.start()
    }

    fun getTemperatureLeapController(): TemperatureLeapNotificationController = temperatureLeapController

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
