/*
 * Runs a once-a-day check that compares today's and tomorrow's temperature at the home location
 * and posts a notification when the two differ by at least a remote-config threshold. start()
 * subscribes to option and location changes; while the option is on and a home exists,
 * scheduleNextCheck() sets an alarm aimed at CheckAlarmReceiver, and onCheckAlarm() enqueues a
 * unique WorkManager chain of WeatherUpdateWorker then NotificationWorker. updateWeather() forces
 * fresh current and forecast loads, and checkTomorrowTemperature() compares the rounded values,
 * shows the notification with a cancel alarm for 01:00 local the next day, then records the check
 * time and reschedules. The stored last-check time, retryPending and leapPending together decide
 * when the next check falls and whether a check may run.
 */
package yo.notification.temperatureleap

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.RemoteViews

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

import rs.lib.Logger
import rs.lib.Platform
import rs.lib.RsSystemContext
import rs.lib.android.app.AlarmUtil
import rs.lib.android.app.NotificationChannelUtil
import rs.lib.core.RsFlags
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.data.DeltaEvent
import rs.lib.locale.Localization
import rs.lib.time.TimeUtil
import rs.lib.util.Assertions

import yo.activity.ActivityIntents
import yo.app.R
import yo.host.Host
import yo.host.model.options.NotificationOptions
import yo.host.model.options.PreferenceStore
import yo.host.model.options.theme.NotificationTheme
import yo.lib.model.location.Location
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationManager
import yo.lib.model.location.LocationManagerDelta
import yo.lib.model.location.weather.LocationWeather
import yo.lib.model.repository.Options
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.model.CurrentWeatherRecord
import yo.lib.model.weather.model.ForecastWeatherRecord

private const val TAG = "TemperatureLeapNotificationController"
/**
 * Request code of the check alarm; createCheckIntent() uses it both when setting and when
 * cancelling, so both calls refer to the same alarm.
 */
private const val PENDING_ALARM_ID = 41
private const val PENDING_CANCEL_ID = 38

class TemperatureLeapNotificationController(private val myContext: Context) {
    private val locationManager: LocationManager
    private val handler: Handler

    /**
     * Set by forceCheck(). While true, shouldCheckNow() passes every condition and the check time
     * is not recorded; cleared at once when no leap is found, or 5 s after a leap is shown.
     */
    private var leapPending = false
    private var homeLocationId: String? = null
    /**
     * Last seen value of the option; it starts false, so a first start() with the option off
     * cancels nothing.
     */
    private var enabled: Boolean = false
    /**
     * Set by onWeatherUpdateFailed() and cleared only by markCheckDoneAndReschedule(). While true,
     * wasCheckedToday() and isCheckHour() return false and the next check is placed one hour
     * ahead.
     */
    private var retryPending = false
    /**
     * Null until an update finishes, so both shouldRetryWeatherUpdate() and
     * hasWeatherUpdateFailed() return false before then.
     */
    private var weatherUpdateResult: ListenableWorker.Result? = null
    /**
     * Created on first use and pointed at "#home". forceCheck() may point it at another location,
     * and checkTomorrowTemperature() points it back.
     */
    val location: Location by lazy {
        Location(locationManager, "temperatureNotification").apply {
            select("#home")
        }
    }

    init {
        val host = Host.geti()
        locationManager = host.model.locationManager
        handler = RsSystemContext.geti().handler
    }

    fun start() {
        Logger.log(TAG, "start")
        // Any options change re-runs the state update, but only a flip of the temperature leap
        // option has an effect.
        Options.getRead().onChange.add { refresh() }
        // A null snapshot here lets onLocationChange() notice when a home is created later.
        homeLocationId = locationManager.fixedHomeId
        locationManager.onChange.add { if (it != null) onLocationChange(it) }
        // Seeding the last check with now makes wasCheckedToday() true, so the first check after a
        // fresh install is placed on the next day; it must run before updateControllerState()
        // schedules.
        initLastCheckIfMissing()
        updateControllerState()
    }

    private fun initLastCheckIfMissing() {
        if (retryPending) return

        val time = PreferenceStore.getLong("lastTemperatureLeapCheckGmt", 0)
        if (time == 0L) {
            PreferenceStore.setLong("lastTemperatureLeapCheckGmt", System.currentTimeMillis())
        }
    }

    private fun refresh() {
        updateControllerState()
    }

    private fun updateControllerState() {
        val isEnabled = NotificationOptions.isTemperatureLeapEnabled()
        // Acts only on a change: enabled false with the option still off returns here.
        if (enabled == isEnabled) {
            return
        }

        Logger.log(TAG, "updateControllerState: enabled=%b", isEnabled)
        if (!isEnabled) {
            onControllerDisabled()
            return
        }

        onControllerEnabled()
    }

    private fun onControllerEnabled() {
        // Set even without a home, so that onLocationChange() can schedule once a home appears.
        enabled = true

        if (!hasHomeLocation()) {
            Logger.log(TAG, "onControllerEnabled: home Location not set")
            return
        }

        scheduleNextCheck()
    }

    private fun onControllerDisabled() {
        enabled = false

        // Removes all three things a check leaves behind: the shown notification, the pending
        // alarm and any queued work chain.
        cancelNotification()
        cancelAlarm()
        WorkManager.getInstance(myContext).cancelUniqueWork("temperature_change_check")
    }

    private fun cancelAlarm() {
        val intent = createCheckIntent(myContext)
        val am = myContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // AlarmManager matches the alarm by an equal PendingIntent, which createCheckIntent()
        // rebuilds with the same request code and target.
        am.cancel(intent)
    }

    private fun cancelNotification() {
        val nm = myContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(33)
    }

    fun onCheckAlarm() {
        Logger.log(TAG, "onCheckAlarm")

        val immediateDelay: Long = 1000
        enqueue(immediateDelay)
    }

    /**
     * Only the first appearance of a home counts: once homeLocationId is set, later home changes
     * do not touch it or the schedule.
     */
    fun onLocationChange(e: Event) {
        if (!hasHomeLocation()) return

        // Assumes every location manager event is a DeltaEvent carrying a LocationManagerDelta;
        // another type throws a ClassCastException.
        val deltaEvent = e as DeltaEvent
        val delta = deltaEvent.delta as LocationManagerDelta
        if (!delta.home) return

        Logger.logInfo(TAG, "onLocationChange: home changed")
        if (homeLocationId == null) {
            if (locationManager.fixedHomeId != null) {
                // Home location created
                homeLocationId = locationManager.fixedHomeId
                if (enabled) {
                    scheduleNextCheck()
                }
            }
        }
    }

    private fun createCheckIntent(context: Context): PendingIntent {
        val intent = Intent(context, CheckAlarmReceiver::class.java)
        intent.setPackage(context.packageName)
        // FLAG_UPDATE_CURRENT reuses a PendingIntent with the same request code, so setting the
        // alarm again replaces the previous one rather than adding a second.
        return PendingIntent.getBroadcast(context, PENDING_ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun forceCheck() {
        if (!RsFlags.developer) return

        // Checks whichever location is selected instead of home; checkTomorrowTemperature() points
        // the location back to "#home".
        val id = locationManager.selectedId
        location.select(id)

        val delay = 1000L
        leapPending = true
        // Needed because enqueue() uses KEEP, which would drop the new chain while an earlier one
        // is still pending.
        WorkManager.getInstance(myContext).cancelUniqueWork("temperature_change_check")
        enqueue(delay)
    }

    private fun enqueue(delay: Long) {
        Logger.log(TAG, "enqueue: after %d sec", delay/1000)

        val wm = WorkManager.getInstance(myContext)
        // The weather worker waits for a network connection; a retry result backs off
        // exponentially from 5 minutes.
        val c: Constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        val inputData: Data = Data.Builder().putString("reason", "temperatureLeapCheck").build()
        val computeWorkRequest = OneTimeWorkRequest.Builder(WeatherUpdateWorker::class.java)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setConstraints(c)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .build()
        val notificationWorkRequest = OneTimeWorkRequest.Builder(NotificationWorker::class.java)
                .build()
        // With KEEP, a chain already pending or running under this name makes this call do
        // nothing. The notification worker runs only after the weather worker succeeds.
        wm.beginUniqueWork("temperature_change_check", ExistingWorkPolicy.KEEP, computeWorkRequest).then(notificationWorkRequest).enqueue()
    }

    /**
     * Loads the weather of the location (the home's): current and forecast, forced, so that each
     * load that succeeds puts a fresh record in the cache, which the location then reads. Ends with
     * success once the location's weather is that of both records, with retry when a load failed
     * for want of a network, else with failure.
     */
    fun updateWeather(): ListenableFuture<ListenableWorker.Result> {
        // The load is posted to the shared handler, so the loads and their listeners run on that
        // handler's thread; the returned string only labels the future.
        return CallbackToFutureAdapter.getFuture { completer ->
            handler.post { loadWeather(completer) }
            "TemperatureLeapNotificationController.updateWeather"
        }
    }

    private fun loadWeather(completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>) {
        val weather = location.weather
        val current = weather.current.loadWeather(true)
        val forecast = weather.forecast.loadWeather(true)
        val onWeatherChange = object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                // Each weather change re-tests; the listener removes itself on success so later
                // changes cannot complete the future twice.
                if (!current.isSuccess || !forecast.isSuccess || !isWeatherRead(weather, current, forecast)) return
                weather.onChange.remove(this)
                finishWeatherUpdate(completer, ListenableWorker.Result.success())
            }
        }
        val onLoadFinish = EventListener<Event> {
            // Acts only when both loads have finished and at least one failed; when both succeed,
            // completion is left to onWeatherChange. For example, a forecast failure with a
            // network present gives failure, and the same failure with no network gives retry.
            if (!current.isFinished || !forecast.isFinished || current.isSuccess && forecast.isSuccess) return@EventListener
            weather.onChange.remove(onWeatherChange)
            val result = if (Platform.getInstance().isNetworkAvailable()) ListenableWorker.Result.failure() else ListenableWorker.Result.retry()
            finishWeatherUpdate(completer, result)
        }
        weather.onChange.add(onWeatherChange)
        current.onFinishSignal.add(onLoadFinish)
        forecast.onFinishSignal.add(onLoadFinish)
    }

    /**
     * Whether the location's weather is that of the loads' records, by their update times: a read
     * that started before a load had put its record may end after it.
     */
    private fun isWeatherRead(weather: LocationWeather, current: WeatherLoadTask, forecast: WeatherLoadTask): Boolean {
        val cache = WeatherManager.geti().cache
        // A missing record, or one of another type, counts as not read yet.
        val currentRecord = cache.findRecord(current.request) as? CurrentWeatherRecord ?: return false
        val forecastRecord = cache.findRecord(forecast.request) as? ForecastWeatherRecord ?: return false
        return weather.current.updateTime == currentRecord.weather.updateTime.value && weather.forecast.longtermUpdateTime == forecastRecord.updateTime
    }

    private fun finishWeatherUpdate(completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>, result: ListenableWorker.Result) {
        Logger.log(TAG, "updateWeather: %s", result)
        // Kept so that shouldRetryWeatherUpdate() and hasWeatherUpdateFailed() can report it after
        // the future is done.
        weatherUpdateResult = result
        completer.set(result)
    }

    /**
     * Called off the main thread by the weather update worker, and by a check that finds a
     * temperature missing. The next check comes an hour later (see computeNextCheckTime()), until a
     * check has run.
     */
    fun onWeatherUpdateFailed() {
        handler.post {
            // Must be set before scheduleNextCheck() so that computeNextCheckTime() places the
            // check one hour ahead.
            retryPending = true
            scheduleNextCheck()
        }
    }

    /**
     * True when the last weather update failed for want of a network.
     */
    fun shouldRetryWeatherUpdate(): Boolean {
        return weatherUpdateResult == ListenableWorker.Result.retry()
    }

    /**
     * True when the last weather update failed for another reason than want of a network.
     */
    fun hasWeatherUpdateFailed(): Boolean {
        return weatherUpdateResult == ListenableWorker.Result.failure()
    }

    fun checkTomorrowTemperature() {
        // When no check is due now, the time is still recorded and the next check is placed on the
        // next day.
        if (!shouldCheckNow()) {
            markCheckDoneAndReschedule()
            return
        }

        val today = getTodayTemperature()
        // Missing temperatures return without recording a check, and the check comes again as after
        // a failed weather update.
        if (today == null) {
            onWeatherUpdateFailed()
            return
        }

        val tomorrow = getTomorrowTemperature()
        if (tomorrow == null) {
            onWeatherUpdateFailed()
            return
        }

        Logger.logInfo(TAG, "checkTomorrowTemperature: today = " + today + ", tomorrow = " + tomorrow)

        val host = Host.geti()
        // In test builds the threshold of 1 makes almost any change count as a leap.
        var threshold = host.remoteConfig.getLong("temperature_leap_threshold").toInt()

        if (RsFlags.test) {
            threshold = 1
        }

        // For example, today 19.6 rounds to 20 and tomorrow 27.4 rounds to 27; the difference is
        // 7, which meets a threshold of 7.
        val isLeapDetected = exceedsThreshold(today.value, tomorrow.value, threshold)
        if (!isLeapDetected) {
            // A forced check leaves the stored check time and schedule alone and only restores the
            // home location.
            if (!leapPending) {
                markCheckDoneAndReschedule()
            }
            if (leapPending) {
                location.select("#home")
                leapPending = false
            }
            return
        }

        val builder = TemperatureLeapBuilder()
        builder.setTodayTemp(today.value)
        builder.setTomorrowTemp(tomorrow.value)
        // Temperatures are in degrees Celsius.
        builder.setUnitSuffix("C")
        showLeapNotification(builder.build())
        // The alarm removes the notification at 01:00 local time the next day.
        scheduleNotificationCancel()

        if (!leapPending) {
            markCheckDoneAndReschedule()
        }

        // leapPending stays true for 5 s after a forced leap, so shouldCheckNow() keeps returning
        // true during that time.
        if (leapPending) {
            location.select("#home")
            val delay = 5000L
            handler.postDelayed({
                leapPending = false
            }, delay)
        }
    }

    private fun scheduleNotificationCancel() {
        val am = myContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(myContext, CancelNotificationReceiver::class.java)
        val pi = PendingIntent.getBroadcast(myContext, PENDING_CANCEL_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        // Start of the next local day plus one hour: at 14:20 on day D this gives 01:00 on day
        // D+1, converted to GMT with the home's time zone.
        val tomorrowTime = TimeUtil.trimToDay(localTime + TimeUtil.DAY_MS) + TimeUtil.HOUR_MS
        val alarmTime = TimeUtil.localToGmt(tomorrowTime, alarmTimeZone)
        if (RsFlags.debug) {
            Logger.log(TAG, "scheduleNotificationCancel: after " + TimeUtil.formatDuration(alarmTime - System.currentTimeMillis()))
        }
        // RTC does not wake the device, so the cancel runs the next time the device is awake after
        // that time.
        am.set(AlarmManager.RTC, alarmTime, pi)
    }

    private fun markCheckDoneAndReschedule() {
        // Recording now makes wasCheckedToday() true, and clearing the retry state puts the next
        // check in the next day's window.
        PreferenceStore.setLong("lastTemperatureLeapCheckGmt", System.currentTimeMillis())
        retryPending = false
        scheduleNextCheck()
    }

    fun scheduleNextCheck() {
        Logger.log(TAG, "scheduleNextCheck")

        val alarmTime = computeNextCheckTime()
        val intent = createCheckIntent(myContext)
        AlarmUtil.setAlarm(myContext, alarmTime, intent)
        if (RsFlags.debug) {
            // Debug builds store the local time of the next check for inspection.
            PreferenceStore.setString("nextTemperatureLeapCheckDate", formatDateTime(alarmTime))
        }
    }

    /**
     * Next check is scheduled at a random time between 13:00 and 15:00 local time,
     * on the next day if the check has already been performed today or it is past 15:00
     */
    private fun computeNextCheckTime(): Long {
        val currentTime = localTime
        val currentHour = TimeUtil.getHour(currentTime)
        // For example, at 16:00 the check moves to the next day; at 10:00 with no check done today
        // it stays on today.
        val isNextDay = (!retryPending && wasCheckedToday()) || currentHour >= 15
        val dayTime = localTime
        val checkDay = TimeUtil.trimToDay(if (isNextDay) dayTime + TimeUtil.DAY_MS else dayTime)

        // randomize to be between 13:00 and 15:00
        val delay = Math.random() * 2*TimeUtil.HOUR_MS
        var checkTime = checkDay + 13*TimeUtil.HOUR_MS + delay.toLong()
        if (retryPending) {
            // schedule to try again after certain time
            checkTime = currentTime + TimeUtil.HOUR_MS
        }

        if (RsFlags.debug) {
            val msg = "now " + TimeUtil.format(currentTime) + " check at " + TimeUtil.format(checkTime)
            Logger.log(TAG, "computeNextCheckTime: $msg")
        }

        // The check time is local wall time at the home, so it is converted with the home's time
        // zone.
        return TimeUtil.localToGmt(checkTime, alarmTimeZone)
    }

    /**
     * The assertions flag states that should not occur. The checks after them still return false,
     * so checkTomorrowTemperature() only reschedules.
     */
    fun shouldCheckNow(): Boolean {
        if (leapPending) return true

        Assertions.assertTrue(enabled, "Controller disabled")
        // After a failed assertion the method still returns false.
        if (!enabled) return false

        val hasHomeLocation = hasHomeLocation()
        Assertions.assertTrue(hasHomeLocation, "Home location NOT set")
        if (!hasHomeLocation) return false

        val wasCheckedToday = wasCheckedToday()
        Assertions.assertFalse(wasCheckedToday, "Check already performed today")
        if (wasCheckedToday) {
            Logger.logException(IllegalStateException("Check already performed today"))
            return false
        }

        // True only when the local hour is 13 or 14, or when a retry is pending (isCheckHour()
        // returns false then). For example, 14:30 allows a check and 16:00 does not.
        return !isCheckHour()
    }

    private fun isCheckHour(): Boolean {
        if (leapPending) {
            return false
        }

        if (retryPending) {
            return false
        }

        val currentHour = TimeUtil.getHour(localTime)
        return currentHour >= 15 || currentHour < 13
    }

    private fun wasCheckedToday(): Boolean {
        // A pending retry counts as unchecked, so neither the schedule nor shouldCheckNow() is
        // held back by an earlier check on the same day.
        if (retryPending) {
            return false
        }

        val lastCheckTime = PreferenceStore.getLong("lastTemperatureLeapCheckGmt", 0)
        val serverTime = TimeUtil.getCurrentGmt()
        // Both values are GMT, so the day boundary here comes from the GMT day index rather than
        // the home's local time.
        return TimeUtil.getDayIndex(lastCheckTime) == TimeUtil.getDayIndex(serverTime)
    }

    private fun formatDateTime(time: Long): String {
        val localTime = TimeUtil.gmtToLocal(time, alarmTimeZone)
        // Falls back to "??" when formatting yields null.
        return TimeUtil.format(localTime) ?: "??"
    }

    /**
     * All local times and time zone conversions here use the home location's info, not the
     * selected location.
     */
    private val localTime: Long
        get() = homeLocationInfo.time

    private val alarmTimeZone: Float
        get() = homeLocationInfo.timeZone

    private val homeLocationInfo: LocationInfo
        get() = LocationInfoCollection.geti().get(locationManager.resolveHomeId())

    private fun showLeapNotification(data: NotificationData) {
        Logger.log(TAG, "showLeapNotification: " + data.toString())

        NotificationChannelUtil.createChannel(myContext, "temperature_notification", Localization.get("Sudden warming or cooling"), null, NotificationManager.IMPORTANCE_HIGH)
        val nm = myContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val builder = NotificationCompat.Builder(myContext, "temperature_notification").apply {
            setAutoCancel(true)
            setGroup("temperature_notification")
            setSmallIcon(data.iconRes)
        }

        val view = RemoteViews(myContext.packageName, R.layout.temperature_leap_notification)

        val variant = NotificationOptions.getTheme()!!
        val theme = NotificationTheme.fromId(variant)

        theme.backgroundColor?.let { backgroundColor ->
            RemoteViewsUtil.setBackgroundColor(view, R.id.background, backgroundColor)
        }
        view.setImageViewResource(R.id.icon, data.badgeRes)
        RemoteViewsUtil.setColorFilter(view, R.id.icon, data.color)
        view.setTextViewText(R.id.top, data.getTopText())
        theme.titleColor?.let { textColor ->
            view.setTextColor(R.id.top, textColor)
        }

        val intent = ActivityIntents.createOpenAppIntent(myContext)
        intent.addCategory("temperature_leap_notification")
        // Lets the opened app show the home location at the same local time tomorrow.
        intent.putExtra("locationId", this.locationManager.resolveHomeId())
        intent.putExtra("time", TimeUtil.format(localTime + TimeUtil.DAY_MS))

        // Request code 37 with FLAG_UPDATE_CURRENT replaces the extras of an earlier content
        // intent.
        builder.setContentIntent(PendingIntent.getActivity(myContext, 37, intent, PendingIntent.FLAG_UPDATE_CURRENT))

        view.setTextViewText(R.id.bottom, data.getBottomText())
        theme.textColor?.let { detailsColor ->
            view.setTextColor(R.id.bottom, detailsColor)
        }
        builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setContentTitle(data.getTopText())
        builder.setContentText(data.getBottomText())
        builder.setCustomContentView(view)

        // The same id 33 is cancelled by cancelNotification() and by CancelNotificationReceiver.
        nm.notify(33, builder.build())

        val bundle = Bundle()
        RsSystemContext.geti().analytics.logEvent("temperature_leap_notification", bundle)
    }

    private fun getTodayTemperature(): yo.lib.model.yodata.YoNumber? {
        val weather = location.weather
        val todayWeather = weather.current
        // No current weather counts as a missing temperature.
        if (!todayWeather.have()) {
            return null
        }

        val todayTemp = todayWeather.weather.temperature
        // A NaN reading counts as missing; a null temperature is returned as null.
        if (todayTemp != null && todayTemp.isNan()) {
            return null
        }

        return todayTemp
    }

    private fun getTomorrowTemperature(): yo.lib.model.yodata.YoNumber? {
        // Tomorrow means the same local time one day later, converted to GMT to find the forecast
        // interval that contains it.
        val tomorrow = TimeUtil.localToGmt(localTime + TimeUtil.DAY_MS, alarmTimeZone)
        val weather = location.weather
        val interval = weather.forecast.findForecastIntervalForGmt(tomorrow)
        // No interval, or a NaN reading, counts as missing, as today's does.
        return interval?.weather?.temperature?.takeUnless { it.isNan() }
    }

    private fun hasHomeLocation(): Boolean {
        return this.locationManager.fixedHomeId != null
    }

    companion object {
        /**
         * @return true if the rounded temperature values differ by at least the threshold
         */
        fun exceedsThreshold(todayTemp: Float, tomorrowTemp: Float, threshold: Int): Boolean {
            // roundToInt rounds halves up, so -2.5 becomes -2 and 2.5 becomes 3.
            val todayCelsius = todayTemp.roundToInt()
            val tomorrowCelsius = tomorrowTemp.roundToInt()

            // Both branches take the same absolute difference: today 3 and tomorrow -4 give 7,
            // whichever value is higher.
            return if (tomorrowCelsius > todayCelsius) {
                Math.abs(tomorrowCelsius - todayCelsius) >= threshold
            } else Math.abs(todayCelsius - tomorrowCelsius) >= threshold
        }
    }
}
