package yo.lib.model.location

import rs.lib.c.j_2
import rs.lib.g.c_2
import rs.lib.l.b.a_2
import rs.lib.l.b.b_2
import rs.lib.l.g_2
import rs.lib.t_2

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
            threadController.f()
            return field
        }
        private set
    /**
     * Effective location info id
     */
    var resolvedId: String? = null
        get() {
            threadController.f()
            return field
        }
        private set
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
    val sunMoonStateComputer by lazy { j_2() }

    var mainId: String? = null
        get() {
            t_2.b().d.f()
            return field
        }
        private set

    var mainInfo: LocationInfo? = null
        get() {
            t_2.b().d.f()
            return field
        }
        private set

    var mainResolvedId: String? = null
        get() {
            t_2.b().d.f()
            return mainInfo?.getId()
        }

    @JvmField
    val onChange = c_2<a_2>()
    @JvmField
    val name = clientItem
    val threadController = rs.lib.l.f.d_2.a() ?: throw NullPointerException("threadController is null")

    @JvmField
    val weather = LocationWeather(this)

    private var myDelta: LocationDelta? = null
    var isDisposed = false

    private val onMainInfoChange = object : b_2<a_2> {
        override fun onEvent(event: a_2?) {
            t_2.b().d.f()

            val infoDelta = (event as rs.lib.g.a_2).a as LocationInfoDelta
            if (isDisposed) {
                return
            }
            val mainInfo = this@Location.mainInfo ?: throw IllegalStateException("myMainInfo is null")
            val sentInfo = if (!threadController.e()) mainInfo.copy() else mainInfo

            threadController.b {
                // dispose() may have run before this block executes, so the flag is checked again
                // here.
                if (isDisposed) {
                    return@b
                }
                if (info != sentInfo) {
                    info?.setContent(sentInfo)
                }
                infoChange()
            }
            weather.locationInfoChange(infoDelta)
        }
    }

    private var myIsListeningHomeChange: Boolean = false
    private val onLocationManagerChange = object : b_2<a_2> {
        override fun onEvent(event: a_2?) {
            t_2.b().d.f()

            if (isDisposed) {
                return
            }
            val managerDelta = (event as rs.lib.g.a_2).a as LocationManagerDelta
            // Deltas that touch neither all nor home are ignored.
            if (!(managerDelta.all || managerDelta.home)) return
            val resolvedId = locationManager.resolveId(mainId)
            val info = LocationInfoCollection.geti().get(resolvedId)
            if (info == null) {
                throw RuntimeException("info is null, id=$mainId, resolvedId=$resolvedId")
            }
            // The listener moves only when the resolved info differs, which avoids a double
            // subscription.
            if (mainInfo != info) {
                mainInfo?.onChange?.c(onMainInfoChange)
                info.onChange.a(onMainInfoChange)
                mainInfo = info
            }
            val isMainGeoLocation = mainId == ID_HOME && locationManager.isGeoLocationEnabled()
            this@Location.isMainGeoLocation = isMainGeoLocation
            val geoLocationInfo = locationManager.getGeoLocationInfo()
            val geoLocationSeasonId = geoLocationInfo.getSeasonId()
            val sentInfo = if (!threadController.e()) info.copy() else info

            threadController.b {
                if (isDisposed) {
                    return@b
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

    private val onWeatherChange = object : b_2<a_2> {
        override fun onEvent(event: a_2?) {
            threadController.f()

            var weatherDelta = (event as rs.lib.g.a_2).a as LocationWeatherDelta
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
        select(locationId, object : g_2 {
            override fun run() {
            }
        })
    }

    fun select(locationId: String, callback: g_2) {
        t_2.b().d.f()

        // mainId is assigned before any check, so it keeps the new value even when select throws
        // or returns early below.
        this.mainId = locationId
        val resolvedId = locationManager.resolveId(locationId) ?: throw RuntimeException("resolvedId is null")
        val info = LocationInfoCollection.geti().get(resolvedId)
        if (info == null) {
            // A missing info throws only when c.a.a.a.c_2.i() is true. Otherwise select returns
            // quietly and the callback never runs.
            if (c.a.a.a.c_2.i()) {
                com.crashlytics.android.a_2.a("id", locationId)
                throw IllegalStateException("mainInfo missing")
            }
            return
        }

        val isMainGeoLocation = locationId == ID_HOME && locationManager.isGeoLocationEnabled()
        this.isMainGeoLocation = isMainGeoLocation
        val geoLocationInfo = locationManager.getGeoLocationInfo()
        val geoLocationSeasonId = geoLocationInfo.getSeasonId()

        if (!info.isComplete) {
            // This throws after isMainGeoLocation has already been updated, but before any
            // listener or field below changes.
            throw IllegalStateException("Location.select(), mainInfo is incomplete, id=$resolvedId, skipped")
        }

        // The listener comes off the old mainInfo before the swap, so it stays attached to one
        // info at most.
        mainInfo?.onChange?.c(onMainInfoChange)
        mainInfo = info
        mainInfo?.onChange?.a(onMainInfoChange)

        val isListeningHome = locationId == ID_HOME
        // The manager listener is toggled only when the home state flips, so it is never added
        // twice. It is attached only while ID_HOME is selected.
        if (myIsListeningHomeChange != isListeningHome) {
            myIsListeningHomeChange = isListeningHome
            if (isListeningHome) {
                locationManager.onChange.a(onLocationManagerChange)
            } else {
                locationManager.onChange.c(onLocationManagerChange)
            }
        }

        // The block gets a copy of info unless threadController.e() is true, so its info need not
        // share the main instance.
        val sentInfo = if (!threadController.e()) info.copy() else info

        threadController.b {
            // Both early exits still run the callback. Only the missing-info return above skips
            // it.
            if (isDisposed) {
                callback.run()
                return@b
            }

            // Reselecting the current id sends no event.
            if (id == locationId) {
                callback.run()
                return@b
            }

            id = locationId
            this@Location.resolvedId = resolvedId

            // The weather listener is added only while info is still null, so it is subscribed
            // once.
            if (this@Location.info == null) {
                weather.onChange.a(onWeatherChange)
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

    val delta: LocationDelta
        get() {
            // The delta is created on first use. Changes accumulate in it until apply() sends them
            // as one event.
            return myDelta ?: LocationDelta().also { myDelta = it }
        }


    internal fun infoChange() {
        threadController.f()
        delta.info = true
        apply()
    }

    fun apply() {
        // Nothing is sent when no change is pending.
        if (myDelta == null) return
        val event = rs.lib.g.a_2(a_2.b(), myDelta)
        // The delta is cleared before dispatch, so a listener that touches delta starts a new one
        // instead of altering the one being sent.
        myDelta = null
        onChange.a(event)
    }

    fun isHome() = ID_HOME == id

    fun getSeasonId(): String? {
        // The stored geo season id wins only for a geo location and when it is non-null. Otherwise
        // the season id comes from info.
        if (isGeoLocation) {
            val geoLocationSeasonId = geoLocationSeasonId
            if (geoLocationSeasonId != null) return geoLocationSeasonId
        }
        return info?.getSeasonId()
    }

    fun isNightAtGmt(gmt: Long): Boolean {
        // This returns false when there is no info or no earth position.
        val location = info ?: return false
        val earthPosition = location.getEarthPosition() ?: return false
        sunMoonStateComputer.a(gmt)
        return sunMoonStateComputer.a(earthPosition).b < 0
    }

    fun dispose() {
        threadController.f()
        isDisposed = true
        weather.onChange.c(onWeatherChange)
        weather.dispose()
        // The mainInfo and manager listeners are removed inside the t_2.b().d.b block, the same
        // object whose f() guards mainId and mainInfo.
        t_2.b().d.b {
            mainInfo?.onChange?.c(onMainInfoChange)
            if (myIsListeningHomeChange) {
                locationManager.onChange.c(onLocationManagerChange)
            }
        }
    }

    companion object {
        const val ID_HOME = "#home"
    }
}
