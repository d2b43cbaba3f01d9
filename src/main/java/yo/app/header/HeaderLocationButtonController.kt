/*
 * Builds the header's location button and keeps its text, icons and colours in step with the
 * selected location and the stage style. The constructor assembles a LocationButtonView with an
 * arrow icon, plus a search icon in header mode 1. It subscribes to button motion, style changes
 * and location-manager changes. updateLocationText computes title, subtitle and arrow visibility
 * from LocationManager and LocationInfoCollection, then applies them through the header's
 * threadController. Work posted to the main thread or queued checks disposed, because it may run
 * after dispose(). Touches are turned into press states and a click that leaves the highlighted
 * initial-search state before dispatching clickSignal.
 */
package yo.app.header

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import rs.lib.DeviceInfo
import rs.lib.RsLog
import rs.lib.RsSystemContext
import rs.lib.android.util.GeoLocationUtil
import rs.lib.core.RsRunnable
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.gl.ui.AlphaSkin
import rs.lib.locale.RsLocale
import rs.lib.pixi.RsMotionEvent
import rs.lib.pixi.Sprite
import rs.lib.signal.Signal
import rs.lib.util.RsUtil
import yo.app.App
import yo.host.Host
import yo.lib.gl.GlRoot
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection

class HeaderLocationButtonController (
    private val app: App,
    private val header: HeaderView
) {
    /**
     * True between startInitialSearch and the next click, which clears it through
     * exitInitialSearch.
     */
    private var highlighted = false

    private val button: LocationButtonView

    /**
     * Read by posted and queued runnables, which may run after dispose().
     */
    private var disposed = false

    private val arrowIcon: Sprite
    private var searchIcon: Sprite? = null

    @JvmField
    var clickSignal = Signal<Unit>()

    private val motionListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            onButtonMotion(e as RsMotionEvent)
        }
    }

    private val colorListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            updateColors()
        }
    }
    
    private val locationListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            updateLocationText()
        }
    }

    /**
     * View changes from updateLocationText go through this controller rather than being applied
     * directly.
     */
    private val threadController = header.threadController
    
    init {
        val appView = app.view
        val stage = appView.stage
        val style = stage.style
        val density = style.density
        val atlas = GlRoot.getInstance().renderer
        val button = LocationButtonView(header)
        button.name = "location-button"
        button.setInteractive(true)
        button.supportsRtl = true
        // Padding is density-scaled. For example, density 2 gives 104 on tablets and 72 otherwise.
        button.paddingLeft = (if (DeviceInfo.isTablet) 52 * density else 36 * density).toInt()
        arrowIcon = Sprite(atlas.getTexture("geo-location-arrow"))

        button.arrowIcon = arrowIcon
        button.addChild(arrowIcon)
        // Placeholder text until the first posted updateLocationText runs.
        button.setText("?")
    
        if (app.getHeaderMode() == 1) {
            val searchIcon = Sprite(atlas.getTexture("search"))
            this.searchIcon = searchIcon
            button.addChild(searchIcon)
            button.searchIcon = searchIcon
        }
        this.button = button
        button.onMotion.add(motionListener)
        style.onChange.add(colorListener)
        // The location listener is added and removed on the main thread, matching where dispose()
        // unregisters it.
        RsSystemContext.geti().mainThreadController.post {
            Host.geti().model.locationManager.onChange.add(locationListener)
        }
    
        scheduleInitialUpdate()
    }

    fun getButton(): LocationButtonView {
        return button
    }

    fun dispose() {
        disposed = true
        button.onMotion.remove(motionListener)
        val appView = app.view
        appView.stage.style.onChange.remove(colorListener)
        RsSystemContext.geti().mainThreadController.post {
            Host.geti().model.locationManager.onChange.remove(locationListener)
        }
    }

    private fun isAdministrativeArea(info: LocationInfo): Boolean {
        val serverInfo = info.serverInfo
        val featureCode = serverInfo.featureCode ?: return false
        // "PPLX" or any code starting with "ADM" counts. For example, "ADM2" gives true and "PPL"
        // gives false. A missing code gives false.
        return RsUtil.equal(featureCode, "PPLX") || featureCode.indexOf("ADM") == 0
    }
    
    fun onButtonMotion(e: RsMotionEvent) {
        // A non-interactive button ignores all motion.
        if (!button.isInteractive) return
        if (e.isDown()) {
            pressButton()
            return
        }
        if (e.isMove()) {
            // Dragging off the button unpresses it, and dragging back presses it again.
            updateHitState()
            return
        }
        if (e.isUp()) {
            releaseButton(e)
            return
        }
    }

    private fun pressButton() {
        button.setPressed(true)
    }

    private fun updateHitState() {
        button.setPressed(button.isHit())
    }

    private fun releaseButton(e: RsMotionEvent) {
        button.setPressed(false)
        // Lifting outside the button's bounds is not a click.
        if (!button.isHit()) return
        val action = e.getAction()
         // A cancelled touch is not a click.
         if (action == MotionEvent.ACTION_CANCEL) {
            return
        }
        handleClick()
    }
    
    private fun scheduleInitialUpdate() {
        RsSystemContext.geti().mainThreadController.post {
            if (disposed) return@post
            updateLocationText()
        }
    }
    
    private fun updateLocationText() {
        val manager = Host.geti().model.locationManager
        val locationId = manager.getSelectedId()
        val resolvedId = manager.resolveId(locationId)
        // A selected id that does not resolve to a known LocationInfo is treated as fatal.
        val info = LocationInfoCollection.geti().get(resolvedId) ?: throw RuntimeException("info missing for locationId=$locationId, resolvedId=$resolvedId")
        // Below API 23 the permission counts as granted.
        val havePermissionToLocate = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || app.getActivity().checkSelfPermission(
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val homeLocation = "#home" == locationId
        val useGeo = homeLocation && manager.isGeoLocationEnabled
        // The arrow shows only for "#home" with geo enabled, the service available and permission
        // held.
        val visible = if (homeLocation && manager.isGeoLocationEnabled) (GeoLocationUtil.isAvailable(RsSystemContext.geti().context) && havePermissionToLocate) else false
        val fixedHomeId = manager.getFixedHomeId()
        val settings = Host.geti().getSettings()
        var hideRegion = false
        // Region hiding applies only to the geo-tracked home location. It happens when the header
        // setting is off, or when the location is a district and also an administrative area.
        if (useGeo) {
            hideRegion = !settings.getBoolean("show_region_in_header")
            val serverInfo = info.serverInfo
            if (serverInfo.isDistrict && isAdministrativeArea(info)) {
                hideRegion = true
            }
        }
        var title = info.formatTitle()
        if (title == null) {
            RsLog.reportError("HeaderLocationButton, title is null", "id=${info.id}, name=${info.name}");
            title = ""
        }
        var subtitle: String? = info.formatSubtitle()
        if (hideRegion) {
            subtitle = null
        }
        // With no fixed home location, the search prompt replaces both title and subtitle.
        if (fixedHomeId == null) {
            title = RsLocale.get("Tap to search for a location")
            subtitle = null
        }
        // The computed values are captured and applied on the threadController's thread. disposed
        // is checked again there because disposal may come in between.
        threadController.queue(object : RsRunnable() {
            
            override fun run() {
                if (disposed) return
                arrowIcon.setVisible(visible)
                button.setTitle(title)
                button.setSubtitle(subtitle)
                updateColors()
                button.invalidate()
                header.invalidate()
            }
        })
    }
    
    private fun updateColors() {
        // A button not yet on a stage has no style to read, so colouring waits.
        val stage = button.getStage() ?: return
        val colors = stage.style
        button.updateSkin()
        val color = colors.getInt("color")
        val alpha = colors.getFloat("alpha")
        arrowIcon.setColor(color)
        // The arrow is drawn at 70% of the style alpha. For example, an alpha of 0.8 gives 0.56,
        // while the search icon keeps the full value.
        arrowIcon.setAlpha(alpha * 0.7f)
        searchIcon?.let {
            it.setColor(color)
            it.setAlpha(alpha)
        }
    }
    
    fun startInitialSearch() {
        val bundle = Bundle()
        RsSystemContext.geti().analytics.logEvent("enter_initial_search", bundle)
        highlighted = true
        val skin = button.defaultSkin as AlphaSkin
        skin.startHighlight()
        // Reposts the text update so the button is redrawn in its new state.
        scheduleInitialUpdate()
    }
    
    private fun exitInitialSearch() {
        val bundle = Bundle()
        RsSystemContext.geti().analytics.logEvent("exit_initial_search", bundle)
        // The exit event is logged even when not highlighted.
        if (!highlighted) {
            RsLog.error("Not in highlight state")
            return
        }
        highlighted = false
        val skin = button.defaultSkin as AlphaSkin
        skin.stopHighlight()
        scheduleInitialUpdate()
    }
    
    private fun handleClick() {
        // A click in the highlighted state first leaves initial search, then still dispatches
        // clickSignal.
        if (highlighted) {
            exitInitialSearch()
        }
        clickSignal.dispatch(null)
    }
}
