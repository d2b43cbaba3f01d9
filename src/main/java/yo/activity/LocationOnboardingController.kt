/*
 * Runs the first-run location onboarding by trying geo detection and an IP-based location
 * together, then keeping one result. start() begins geo detection when the service is available
 * and permission is already granted. It also takes the IP location from LocationManager's cached
 * entry or downloads it. The two task callbacks meet through shared state: geoSkipped means geo
 * can no longer supply a fix, detectedLocation holds a geo fix and ipLocation holds the IP result.
 * A geo fix is saved and ends onboarding at once. Without one, the flow falls back to the IP
 * location and shows a confirmation or permission fragment. The activity must call start() once on
 * the main thread, then forward explanation, permission and confirmation answers; finishSignal
 * fires when onboarding ends.
 */
package yo.activity

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import rs.lib.RsLog
import rs.lib.RsSystemContext
import rs.lib.android.util.GeoLocationUtil
import rs.lib.android.util.PermissionUtil
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.core.task.Task
import rs.lib.signal.Signal
import rs.lib.util.RsUtil
import yo.app.PermissionCallback
import yo.app.R
import yo.host.Host
import yo.host.PermissionsHelper
import yo.host.geolocation.GeoLocationMonitor
import yo.host.geolocation.GeoLocationTask
import yo.host.model.options.HostPreferences
import yo.lib.android.OnboardingFragment
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationInfoDownloadTask
import yo.lib.model.location.LocationManager

class LocationOnboardingController (
    private val activity: AppCompatActivity
    ) {
    
    /**
     * Set only at the end of start(). IP-task callbacks that arrive before then are reposted to
     * the handler.
     */
    private var started = false
   
    private var finished = false
    
    private val handler: Handler
    private val locationManager: LocationManager
    private var geoTask: GeoLocationTask? = null
    private var detectedLocation: LocationInfo? = null
    /**
     * True once geo can no longer provide a location: the service is unavailable, permission was
     * denied, or the geo task finished. Until then, IP results are held back.
     */
    private var geoSkipped = false
    private var ipTask: Task? = null
    private var ipLocation: LocationInfo? = null
    @JvmField
    val finishSignal = Signal<Boolean>()
    private val context: Context

    init {
        handler = RsSystemContext.geti().handler
        locationManager = Host.geti().model.locationManager
        context = RsSystemContext.geti().context
    }

    fun isStarted() = started

    fun isFinished() = finished

    fun getIpLocation() = ipLocation

    fun start() {
        RsUtil.assertFalse(started, "Already started")
        RsUtil.assertMainThread()
        // If the service is available but permission is missing, no geo task starts and geoSkipped
        // stays false. IP results then wait for the permission answer.
        if (GeoLocationUtil.isAvailable(context)) {
            if (hasLocationPermission()) {
                locationManager.isGeoLocationEnabled = true
                startGeoLocationDetection()
            }
        }
        else geoSkipped = true
        val ipLocationInfo = locationManager.ipLocationInfo
        if (ipLocationInfo != null) {
            ipLocation = LocationInfoCollection.geti().get(ipLocationInfo.locationId)
        }
        else {
            startIpLocationDetection()
        }
        started = true
    }

    fun createExplanationFragment(): Fragment = ExplanationFragment()

    private fun hasLocationPermission(): Boolean {
        // Below API 23 permissions are granted at install, so the location permission counts as
        // held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        return PermissionUtil.isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
    }
    
    private fun startIpLocationDetection() {
        RsLog.log(TAG, "startIpLocationDetection")
        val task: LocationInfoDownloadTask = locationManager.startIpLocationDetectTask()
        // The download may finish before start() sets started. Posting the handling to the handler
        // keeps it from running halfway through start().
        task.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                // defer handling until start() has completed
                if (!isStarted()) {
                    handler.post { onIpLocationTaskFinished(task) }
                    return
                }
                onIpLocationTaskFinished(task)
            }
        })
        ipTask = task
    }

    private fun onIpLocationTaskFinished(task: LocationInfoDownloadTask) {
        RsLog.log(TAG, "onIpLocationTaskFinished: cancelled=${task.isCancelled}, success=${task.isSuccess}")
        if (task.isCancelled) return
        // A failed or empty IP lookup ends onboarding only when geo is already out of the picture
        // and no geo fix exists.
        if (!task.isSuccess || task.info == null) {
            finishWithoutGeo()
            return
        }

        val info: LocationInfo = task.info
        ipLocation = info
        RsLog.log(TAG, "onIpLocationDetected: %s", info.id)
        tryContinueWithIpLocation()
    }

    private fun finishWithoutGeo() {
        // While geo detection is still pending, the geo task's outcome decides what happens next.
        if (!geoSkipped) return
        if (detectedLocation == null) {
            finishOnboarding()
        }
    }

    private fun tryContinueWithIpLocation() {
        if (!geoSkipped) return
        if (detectedLocation == null) {
            continueWithIpLocation()
        }
    }

    fun onExplanationOk() {
        RsLog.log(TAG, "onExplanationOk")
        // Records that the system permission dialog has been shown at least once.
        HostPreferences.putBoolean("pref_was_location_permission_requested", true)
        requestGeoPermission()
    }

    private fun requestGeoPermission() {
        val mainActivity = activity as MainActivity
        val permissionRequester = mainActivity.permissionRequester
        val permissions = PermissionsHelper.getPermissions()
        permissionRequester.request(permissionRequestCode, permissions, object: PermissionCallback {
            
            // Only the first grant result is used. A null or empty array is ignored, so the flow
            // waits.
            override fun onPermissionResult(grantResults: IntArray?) {
                if (grantResults != null && grantResults.isNotEmpty()) {
                    onGeoLocationPermissionResult(grantResults[0])
                }
            }
        })
    }

    fun onGeoLocationPermissionResult(result: Int) {
        RsLog.log(TAG, "onGeoLocationPermissionResult: result=$result")
        if (result == PackageManager.PERMISSION_DENIED) {
            onGeoLocationPermissionDenied()
            return
        }
        // Swaps in GeoPermissionFragment while detection runs, then enables and applies geo
        // location before the task starts.
        showGeoOnboardingFragment()
        locationManager.isGeoLocationEnabled = true
        locationManager.apply()
        startGeoLocationDetection()
    }

    private fun onGeoLocationPermissionDenied() {
        RsLog.log(TAG, "onGeoLocationPermissionDenied")
        geoSkipped = true
        continueWithIpLocation()
    }

    private fun startGeoLocationDetection() {
        RsLog.log(TAG, "startGeoLocationDetection")
        // Only one geo task may exist at a time. onGeoLocationTaskFinished clears it.
        RsUtil.assertNull(geoTask, "GeoTask allready initialized")
        val monitor = locationManager.geoLocationMonitor as GeoLocationMonitor
        val task = GeoLocationTask(monitor)
        task.forceUpdate = true
        task.timeout = 10000L
        task.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                onGeoLocationTaskFinished(task)
            }
        })
        geoTask = task
        // Starting on a later handler turn lets the caller, start() or the permission callback,
        // return first.
        handler.post(GeoTaskStarter(task))
    }

    private fun onGeoLocationTaskFinished(task: GeoLocationTask) {
        geoTask = null
        // Every finish, cancelled ones included, marks geo as done so that later IP results can
        // proceed.
        geoSkipped = true
        RsLog.log(TAG, "onGeoLocationTaskFinished: cancelled=${task.isCancelled}, success=${task.isSuccess}")
        if (task.isCancelled) return
        if (!task.isSuccess) {
            continueWithIpLocation()
            return
        }
        val info = task.locationInfo
        // A successful task without locationInfo breaks the task's contract and is raised as an
        // error.
        if (info == null) throw NullPointerException("locationInfo is null")
        detectedLocation = info
        RsLog.log(TAG, "onGeoLocationTaskFinished: locationId=${info.id}")
        locationManager.addFirstAutoDetectedLocation(info)
        locationManager.apply()
        finishOnboarding()
    }

    private fun continueWithIpLocation() {
        RsLog.log(TAG, "continueWithIpLocation")
        // Fallback order: a known IP location leads to confirmation. With no IP task it returns
        // without finishing. If the IP task finished without a location, onboarding ends. If it is
        // still running, the permission fragment stays up until onIpLocationTaskFinished
        // continues.
        if (ipLocation != null) {
            showConfirmationFragment()
            return
        }
        val task = ipTask
        if (task == null) return
        if (task.isFinished) {
            finishOnboarding()
            return
        }
        showGeoOnboardingFragment()
    }

    fun onConfirmationOk() {
        RsLog.log(TAG, "onConfirmationOk")
        val info = ipLocation
        if (info != null) {
            // With no IP location, onboarding ends without adding a location.
            locationManager.addFirstAutoDetectedLocation(info)
            locationManager.apply()
        }
        finishOnboarding()
    }

    fun onConfirmationNo() {
        RsLog.log(TAG, "onConfirmationNo")
        finishOnboarding()
    }

    private fun showConfirmationFragment() {
        showOnboardingFragment(ConfirmationFragment())
    }

    private fun showGeoOnboardingFragment() {
        showOnboardingFragment(GeoPermissionFragment())
    }
    
    private fun showOnboardingFragment(fragment: OnboardingFragment) {
        RsLog.log(TAG, "showOnboardingFragment: ${fragment.name}")
        // The four arguments are the enter, exit, popEnter and popExit animations. The fragment
        // replaces whatever is in R.id.dock.
        activity.supportFragmentManager.beginTransaction().setCustomAnimations(
            R.anim.fade_in,
            R.anim.fade_out,
            R.anim.fade_out,
            R.anim.fade_in,
        ).replace(R.id.dock, fragment).commit()
    }

    private fun finishOnboarding() {
        finished = true
        finishSignal.dispatch()
    }
    
    companion object {
        private const val TAG = "LocationOnboardingController"

        /**
         * Exposes the code passed with the permission request so the activity can route results
         * here.
         */
        val requestCode get() = permissionRequestCode

        private val permissionRequestCode = 22
    }

}
