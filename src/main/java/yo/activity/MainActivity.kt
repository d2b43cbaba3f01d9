/*
 * onCreate goes straight to showMainScreen when a fixed home id exists; otherwise it docks the
 * onboarding explanation fragment and waits for the controller's finishSignal. showMainScreen
 * picks the location to select, builds the App stage with a header and a weather panel, and starts
 * the weather load. Permission requests go through permissionRequester, matched back by request
 * code.
 */
package yo.activity

import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import yo.app.App
import yo.app.PermissionCallback
import yo.app.R
import yo.app.header.HeaderLocationButtonController
import yo.app.header.HeaderView
import yo.host.Host
import yo.lib.gl.ui.weather.WeatherStatePanel
import yo.lib.model.location.Location
import yo.lib.model.location.moment.MomentModel

/**
 * The launcher activity: the location onboarding while there is no home yet, then the main
 * screen, whose stage gets the touches and keys.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Null when a home existed at creation; getLocationOnboardingController() then throws.
     */
    private var onboardingController: LocationOnboardingController? = null
    /**
     * Null until showMainScreen builds it; input dispatch falls back to the framework meanwhile.
     */
    private var app: App? = null
    private var headerButtonController: HeaderLocationButtonController? = null
    private var location: Location? = null

    val permissionRequester = PermissionRequester()

    inner class PermissionRequester {
        // One callback per request code; a second request with the same code replaces the first
        // callback.
        private val callbacks = HashMap<Int, PermissionCallback>()

        fun request(requestCode: Int, permissions: Array<String>, callback: PermissionCallback) {
            callbacks[requestCode] = callback
            ActivityCompat.requestPermissions(this@MainActivity, permissions, requestCode)
        }

        fun onResult(requestCode: Int, grantResults: IntArray?) {
            // remove() lets each callback fire at most once; results for unknown codes are
            // dropped.
            callbacks.remove(requestCode)?.onPermissionResult(grantResults)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        if (Host.geti().model.locationManager.getFixedHomeId() != null) {
            showMainScreen()
            return
        }
        val controller = LocationOnboardingController(this)
        onboardingController = controller
        controller.finishSignal.add { showMainScreen() }
        supportFragmentManager.beginTransaction().replace(R.id.dock, controller.createExplanationFragment()).commit()
        // Started last, so even a finish during start() finds the listener and the fragment in
        // place.
        controller.start()
    }

    fun getLocationOnboardingController(): LocationOnboardingController = onboardingController!!

    fun getApp(): App? = app

    private fun showMainScreen() {
        supportFragmentManager.findFragmentById(R.id.dock)?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
        // The home is shown; without one, the IP location, and the header asks for a search
        val manager = Host.geti().model.locationManager
        val hasHome = manager.getFixedHomeId() != null
        // With no home and no IP location info, the method returns here, before any App is built.
        val selectedId = if (hasHome) Location.ID_HOME else manager.ipLocationInfo?.locationId ?: return
        // apply() runs only when the selection really changes.
        if (selectedId != manager.getSelectedId()) {
            manager.setSelectedId(selectedId)
            manager.apply()
        }
        val app = App(this)
        this.app = app
        val stage = app.view.stage
        val header = HeaderView()
        stage.addChild(header)
        val controller = HeaderLocationButtonController(app, header)
        headerButtonController = controller
        header.addChild(controller.getButton())
        if (!hasHome) controller.startInitialSearch()
        val location = Location(manager, "main")
        this.location = location
        // The load starts once the location is selected, when its weather listens for new tasks
        location.select(manager.getSelectedId()) { if (!location.isDisposed) location.weather.loadWeather(false) }
        location.weather.current.setAutoUpdate(true)
        location.weather.forecast.setAutoUpdate(true)
        stage.addChild(WeatherStatePanel(MomentModel(location)))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionRequester.onResult(requestCode, grantResults)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Once the stage exists it takes every touch, and super is not called, so the views get
        // none.
        val stage = app?.view?.stage ?: return super.dispatchTouchEvent(event)
        stage.dispatchMotionEvent(event, event.eventTime)
        return true
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val stage = app?.view?.stage ?: return super.dispatchKeyEvent(event)
        // A key the stage does not handle still goes to the framework.
        return stage.dispatchKeyEvent(event, event.eventTime) || super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        // Each is null-checked, since onDestroy may come before showMainScreen or after it
        // returned early.
        headerButtonController?.dispose()
        location?.dispose()
        app?.view?.stage?.dispose()
        super.onDestroy()
    }
}
