package yo.host.geolocation

import android.location.Location
import android.location.LocationListener
import rs.lib.Platform
import rs.lib.ServiceError
import rs.lib.l.e.TaskItem
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoDownloadTask

/**
 * Finds the location info of where the device is: a fix from the monitor (a fresh one when
 * forceUpdate is set, else the last known one will do), within timeout ms, which the location
 * server resolves to its nearest location.
 */
class GeoLocationTask(private val monitor: GeoLocationMonitor) : TaskItem() {
    var forceUpdate = false
    var timeout = 0L
    var locationInfo: LocationInfo? = null
        private set

    private val handler = Platform.getInstance().handler
    private val onTimeout: Runnable = Runnable {
        monitor.removeUpdates(listener)
        errorFinish(ServiceError("timeout", "Location not found"))
    }
    private val listener: LocationListener = LocationListener { location ->
        monitor.removeUpdates(this.listener)
        handler.removeCallbacks(onTimeout)
        resolve(location)
    }

    override fun doStart() {
        val last = if (forceUpdate) null else monitor.getLastLocation()
        if (last != null) {
            resolve(last)
            return
        }
        monitor.requestUpdates(listener)
        handler.postDelayed(onTimeout, timeout)
    }

    override fun doCancel() {
        monitor.removeUpdates(listener)
        handler.removeCallbacks(onTimeout)
    }

    private fun resolve(location: Location) {
        val task = LocationInfoDownloadTask("?lat=${location.latitude}&lon=${location.longitude}")
        task.onFinishCallback = TaskItem.Callback {
            if (isFinished) return@Callback
            if (task.isSuccess) {
                locationInfo = task.info
                done()
            } else {
                errorFinish(task.error)
            }
        }
        task.start()
    }
}
