/*
 * Keeps one selected location in two halves: main-thread state (mainId, mainInfo, the geo flag)
 * set by select and its listeners, and owner-thread state (id, resolvedId, info, geo season)
 * written only inside blocks posted to threadController, the controller of the thread that built
 * the object. Changes collect in one lazily created LocationDelta, and apply() sends it once
 * through onChange and then clears it. Every posted block checks isDisposed first, so work queued
 * before dispose() becomes a no-op; select posted blocks still run their callback.
 */
package yo.lib.model.location

import rs.lib.c.SunMoonStateComputer
import rs.lib.g.Signal
import rs.lib.l.b.Event
import rs.lib.l.b.EventListener
import rs.lib.l.Job
import rs.lib.Platform

import yo.lib.model.location.weather.LocationWeather
import yo.lib.model.location.weather.LocationWeatherDelta

/**
 * Instance of location model
 */
class Location(val locationManager: LocationManager, @JvmField val clientItem: String) {
    /**
     * Effective location ID
     */
    var id: String? = null
        get() {
            // Guarded by the owner thread's controller because id is written only inside blocks
            // posted to that controller.
            threadController.checkThread()
            return field
        }
        private set
    /**
     * Effective location info id
     */
    var resolvedId: String? = null
        get() {
            threadController.checkThread()
            return field
        }
        private set
    /**
     * Has no thread check. It is replaced in posted blocks, and on later main info changes its
     * content is overwritten in place through setContent.
     */
    var info: LocationInfo? = null
        private set
    /**
     * Is real weather location?
     */
    var isGeoLocation: Boolean = false
        private set
    private var geoLocationSeasonId: String? = null
    /**
     * Is main location and geo location is enabled?
     */
    var isMainGeoLocation: Boolean = false
        private set
    /**
     * Created on the first isNightAtGmt call that reaches it.
     */
    val sunMoonStateComputer by lazy { SunMoonStateComputer() }

    var mainId: String? = null
        get() {
            Platform.getInstance().mainThreadController.checkThread()
            return field
        }
        private set

    var mainInfo: LocationInfo? = null
        get() {
            Platform.getInstance().mainThreadController.checkThread()
            return field
        }
        private set

    /**
     * Ignores its backing field and returns mainInfo's id, so it gives the id that locationManager
     * resolved rather than mainId itself.
     */
    var mainResolvedId: String? = null
        get() {
            Platform.getInstance().mainThreadController.checkThread()
            return mainInfo?.getId()
        }

    @JvmField
    val onChange = Signal<Event>()
    @JvmField
    val name = clientItem
    /**
     * Throws at construction when the current thread has no controller, so a Location can only be
     * built on a thread that has one.
     */
    val threadController = rs.lib.l.f.ThreadController.getCurrent() ?: throw NullPointerException("threadController is null")

    @JvmField
    val weather = LocationWeather(this)

    /**
     * Null means no pending change. The delta getter creates it, and apply() sends it and sets it
     * back to null.
     */
    private var myDelta: LocationDelta? = null
    var isDisposed = false

    private val onMainInfoChange = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            Platform.getInstance().mainThreadController.checkThread()

            val infoDelta = (event as rs.lib.g.ValueEvent).value as LocationInfoDelta
            if (isDisposed) {
                return
            }
            val mainInfo = this@Location.mainInfo ?: throw IllegalStateException("mainInfo is null")
            // When the owner thread is not the main thread, a copy is sent so the owner never
            // holds the object that the main thread changes.
            val sentInfo = if (!threadController.isMainThread()) mainInfo.copy() else mainInfo

            threadController.post {
                if (isDisposed) {
                    return@post
                }
                // If info is a different object, its content is overwritten rather than the
                // reference replaced, so code holding info sees the new values; infoChange then
                // dispatches a delta with info set.
                if (info != sentInfo) {
                    info?.setContent(sentInfo)
                }
                infoChange()
            }
            // Runs on the main thread at once, possibly before the posted block has run on the
            // owner thread.
            weather.locationInfoChange(infoDelta)
        }
    }

    private var myIsListeningHomeChange: Boolean = false
    private val onLocationManagerChange = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            Platform.getInstance().mainThreadController.checkThread()

            if (isDisposed) {
                return
            }
            val managerDelta = (event as rs.lib.g.ValueEvent).value as LocationManagerDelta
            // Only deltas flagged all or home matter. This listener is registered only while
            // mainId is ID_HOME, where a home change can resolve to a different info.
            if (!(managerDelta.all || managerDelta.home)) return
            val resolvedId = locationManager.resolveId(mainId)
            val info = LocationInfoCollection.geti().get(resolvedId)
            if (info == null) {
                throw RuntimeException("info is null, id=$mainId, resolvedId=$resolvedId")
            }
            // Moves the onChange subscription so that only the current mainInfo notifies this
            // object.
            if (mainInfo != info) {
                mainInfo?.onChange?.remove(onMainInfoChange)
                info.onChange.add(onMainInfoChange)
                mainInfo = info
            }
            val isMainGeoLocation = mainId == ID_HOME && locationManager.isGeoLocationEnabled()
            this@Location.isMainGeoLocation = isMainGeoLocation
            val geoLocationInfo = locationManager.getGeoLocationInfo()
            val geoLocationSeasonId = geoLocationInfo.getSeasonId()
            val sentInfo = if (!threadController.isMainThread()) info.copy() else info

            threadController.post {
                if (isDisposed) {
                    return@post
                }
                this@Location.resolvedId = resolvedId
                this@Location.info = sentInfo
                this@Location.isGeoLocation = isMainGeoLocation
                this@Location.geoLocationSeasonId = geoLocationSeasonId
                delta.home = true
                delta.all = true
                apply()
            }
            weather.locationSelected()
        }
    }

    private val onWeatherChange = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            threadController.checkThread()

            var weatherDelta = (event as rs.lib.g.ValueEvent).value as LocationWeatherDelta
            if (delta.weather != null) {
                // a pending weather delta is replaced by a complete one
                weatherDelta = LocationWeatherDelta()
                weatherDelta.all = true
            }
            delta.weather = weatherDelta
            apply()
        }
    }

    fun select(locationId: String) {
        select(locationId, object : Job {
            override fun run() {
            }
        })
    }

    /**
     * Must run on the main thread. It resolves and validates the id, moves the subscriptions, then
     * posts the owner-thread update, which runs callback in every path it reaches.
     */
    fun select(locationId: String, callback: Job) {
        Platform.getInstance().mainThreadController.checkThread()

        this.mainId = locationId
        // Throws when locationManager cannot resolve the id.
        val resolvedId = locationManager.resolveId(locationId) ?: throw RuntimeException("resolvedId is null")
        val info = LocationInfoCollection.geti().get(resolvedId)
        if (info == null) {
            // A missing info throws only when Fabric.isInitialized() is true. Otherwise select returns
            // quietly and the callback never runs.
            if (io.fabric.sdk.android.Fabric.isInitialized()) {
                com.crashlytics.android.Crashlytics.setString("id", locationId)
                throw IllegalStateException("mainInfo missing")
            }
            return
        }

        val isMainGeoLocation = locationId == ID_HOME && locationManager.isGeoLocationEnabled()
        this.isMainGeoLocation = isMainGeoLocation
        val geoLocationInfo = locationManager.getGeoLocationInfo()
        val geoLocationSeasonId = geoLocationInfo.getSeasonId()

        // Checked after mainId and isMainGeoLocation have been assigned, so a throw here leaves
        // those two set for the new id.
        if (!info.isComplete) {
            throw IllegalStateException("Location.select(), mainInfo is incomplete, id=$resolvedId, skipped")
        }

        mainInfo?.onChange?.remove(onMainInfoChange)
        mainInfo = info
        mainInfo?.onChange?.add(onMainInfoChange)

        // The flag keeps add and remove balanced. For example, select("#home") adds the manager
        // listener, a second select("#home") changes nothing, and select("x") removes it.
        val isListeningHome = locationId == ID_HOME
        if (myIsListeningHomeChange != isListeningHome) {
            myIsListeningHomeChange = isListeningHome
            if (isListeningHome) {
                locationManager.onChange.add(onLocationManagerChange)
            } else {
                locationManager.onChange.remove(onLocationManagerChange)
            }
        }

        // The block gets a copy of info unless threadController.isMainThread() is true, so its info need not
        // share the main instance.
        val sentInfo = if (!threadController.isMainThread()) info.copy() else info

        threadController.post {
            // The callback runs even for a disposed object, so the caller hears back once the
            // block runs.
            if (isDisposed) {
                callback.run()
                return@post
            }

            // Reselecting the current id only runs the callback; no delta is sent.
            if (id == locationId) {
                callback.run()
                return@post
            }

            id = locationId
            this@Location.resolvedId = resolvedId

            // Attached only while info is still null, that is, on the first selection that reaches
            // this point.
            if (this@Location.info == null) {
                weather.onChange.add(onWeatherChange)
            }
            this@Location.info = sentInfo
            this@Location.isGeoLocation = isMainGeoLocation
            this@Location.geoLocationSeasonId = geoLocationSeasonId
            delta.all = true
            delta.switched = true
            apply()
            callback.run()
        }
        weather.locationSelected()
    }

    /**
     * Created on first access so several steps can set flags and apply() can send them together.
     */
    val delta: LocationDelta
        get() {
            return myDelta ?: LocationDelta().also { myDelta = it }
        }


    internal fun infoChange() {
        threadController.checkThread()
        delta.info = true
        apply()
    }

    fun apply() {
        // With no pending change, nothing is dispatched.
        if (myDelta == null) return
        val event = rs.lib.g.ValueEvent(Event.CHANGE, myDelta)
        // Cleared before dispatch, so a listener that changes state starts a fresh delta instead
        // of adding to the one being sent.
        myDelta = null
        onChange.dispatch(event)
    }

    fun isHome() = ID_HOME == id

    /**
     * For a geo location, the geo season id captured at selection wins, and info's season is the
     * fallback when it is null.
     */
    fun getSeasonId(): String? {
        if (isGeoLocation) {
            val geoLocationSeasonId = geoLocationSeasonId
            if (geoLocationSeasonId != null) return geoLocationSeasonId
        }
        return info?.getSeasonId()
    }

    /**
     * A sun elevation below zero counts as night: an elevation of -3 gives true, and one of 0
     * gives false. Returns false when info or its earth position is missing.
     */
    fun isNightAtGmt(gmt: Long): Boolean {
        val location = info ?: return false
        val earthPosition = location.getEarthPosition() ?: return false
        sunMoonStateComputer.setGmt(gmt)
        return sunMoonStateComputer.getSunPosition(earthPosition).elevation < 0
    }

    fun dispose() {
        threadController.checkThread()
        // Set first so that blocks already posted skip their work.
        isDisposed = true
        weather.onChange.remove(onWeatherChange)
        weather.dispose()
        // The mainInfo and manager listeners are removed on the main thread controller, the same
        // object whose checkThread() guards mainId and mainInfo.
        Platform.getInstance().mainThreadController.post {
            mainInfo?.onChange?.remove(onMainInfoChange)
            if (myIsListeningHomeChange) {
                locationManager.onChange.remove(onLocationManagerChange)
            }
        }
    }

    companion object {
        const val ID_HOME = "#home"
    }
}
