/*
 * Holds a location's forecast as one list of weather intervals that joins 15-minute nowcasting
 * intervals with longer longterm intervals, and answers lookups by GMT time. Weather-manager and
 * cache signals, provider changes and location changes each build a request and start a
 * CacheRecordsTask on the main thread. That task fetches the longterm record and, for some
 * providers, a nowcasting record. Its finish callback queues cacheRecordsReady on the location's
 * thread controller, where readLongterm, fillNowcasting and buildHourGrid run in that order before
 * onChange fires. Lookups try the nowcasting range by 15-minute arithmetic first, then an hour
 * grid. A one-shot timer marks the data expired once the longterm update is 14 hours old.
 */
package yo.lib.model.location.weather;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import rs.lib.l.Debug;
import rs.lib.l.e.TaskItem;
import rs.lib.l.e.TaskEvent;
import rs.lib.l.Job;
import rs.lib.ServiceError;
import rs.lib.Platform;
import rs.lib.time.TimeUtil;
import rs.lib.util.ObjectUtil;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRecordLoadTask;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.model.ForecastWeatherRecord;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.SmartVisibility;
import yo.lib.model.weather.model.part.WeatherLink;
import yo.lib.model.yodata.YoNumber;

public final class ForecastWeather {
    private static final String LOG_TAG = "ForecastWeather";
    /**
     * Longterm data older than this counts as expired; 14 * 3600 = 50400 s, which updateExpired
     * turns into milliseconds for the timer.
     */
    private static final long EXPIRATION_AGE_SEC = 14 * 60 * 60; // 14 hours
    private static final int INTERVAL_MINUTE_COUNT = 15;

    private WeatherUpdater myAutoUpdater;
    private boolean myIsAutoUpdate = false;
    /**
     * The joined result: nowcasting intervals first, then longterm ones. Each rebuild assigns a
     * new list reference rather than editing the previous list in place.
     */
    private List<WeatherInterval> myForecastIntervals = new ArrayList<>();
    /**
     * Cleared at the start of every cacheRecordsReady and set by readLongterm from the longterm
     * record's error.
     */
    public ServiceError error;
    /**
     * When non-null, a CacheRecordsTask reads it at start and replaces whatever longterm record it
     * found with one parsed from this JSON.
     */
    public JSONObject myDebugJson;
    private String myLastResponseProviderId;
    private WeatherLink myWeatherLink;
    private Location myLocation;
    private rs.lib.l.f.ThreadController myThreadController;
    private boolean myIsExpired = false;
    /**
     * Update time of the last longterm record that passed the checks in readLongterm. Zero means
     * none yet, and then updateExpired leaves the flag false. cacheRecordsReady does not reset it.
     */
    private long myLongtermUpdateTime;
    /**
     * Provider id passed into every request built here; null is allowed and compared
     * null-tolerantly in setMainProviderId.
     */
    private String myMainProviderId;
    private boolean myIsDisposed;
    /**
     * Scratch value reused by findTemperatureForGmt, so each call overwrites it.
     */
    private YoNumber myTempYoNumber = new YoNumber();
    /**
     * The cache task in flight, set by updateWeather and cleared by the finish callback or by
     * dispose. An older task is cancelled only once its successor actually starts.
     */
    private CacheRecordsTask myWeatherUpdateTask;
    /**
     * All available points' date range
     */
    private rs.lib.time.TimeRange myGmtRange;
    /**
     * Span of the nowcasting intervals. It is null when the last rebuild accepted none, and then
     * lookups go straight to the hour grid.
     */
    private rs.lib.time.TimeRange myNowcastingGmtRange;
    /**
     * Span of the longterm intervals. fillNowcasting may move its start forward to the nowcasting
     * end, and findFpIndexInHourGrid measures hours from the hour containing this start.
     */
    private rs.lib.time.TimeRange myLongtermGmtRange;
    /**
     * Index of the last nowcasting interval, -1 when there is none.
     */
    private int myNowcastingEndIndex;
    /**
     * Interval indexes, one entry per hour, built by buildHourGrid. It stays null when no longterm
     * record was present.
     */
    private List<Long> myHourGrid;
    /**
     * Finish time of the longterm forecast record
     */
    private long myFinishTime;
    /**
     * One-shot timer that updateExpired re-arms; its tick sets the expired flag.
     */
    private rs.lib.l.g.DelayTimer myExpirationTimer;
    /**
     * Dispatched with a CHANGE ValueEvent after every rebuild, including an empty one, and
     * whenever the expired flag flips.
     */
    public rs.lib.g.Signal onChange;
    /**
     * Re-dispatches weather-manager load tasks that target this location's forecast, each wrapped
     * in a new TaskEvent.
     */
    public rs.lib.g.Signal onNewTask;

    /**
     * Forwards only tasks whose request matches this location's info id and the "forecast" request
     * id. Events are dropped after dispose or while the location has no main id.
     */
    private rs.lib.l.b.EventListener onWeatherLoadTaskLaunch = new rs.lib.l.b.EventListener<rs.lib.l.b.Event>() {
        @Override
        public void onEvent(rs.lib.l.b.Event e) {
            Platform.getInstance().mainThreadController.checkThread();
            if (myIsDisposed) return;

            if (myLocation.getMainId() == null) {
                return;
            }

            WeatherLoadTask task = (WeatherLoadTask)((rs.lib.l.e.TaskEvent)e).getTask();
            WeatherRequest request = task.getRequest();
            String locationId = request.getLocationId();
            String requestId = request.getRequestId();
            // Matches against getInfo() here, whereas onWeatherChange matches against
            // getMainInfo().
            boolean match = ObjectUtil.equal(myLocation.getInfo().getId(), locationId) && requestId.equals("forecast");
            if (!match) return;
            rs.lib.l.e.TaskEvent newTask = new rs.lib.l.e.TaskEvent(task);
            onNewTask.dispatch(newTask);
        }
    };

    /**
     * A cache change for this location's main id and the forecast request id rebuilds the joined
     * forecast from cache; it starts no network load.
     */
    private rs.lib.l.b.EventListener onWeatherChange = new rs.lib.l.b.EventListener<rs.lib.l.b.Event>() {
        @Override
        public void onEvent(rs.lib.l.b.Event e) {
            Platform.getInstance().mainThreadController.checkThread();
            if (myIsDisposed) return;

            if (myLocation.getMainId() == null) {
                return;
            }

            WeatherCache.WeatherChangeEvent weatherChangeEvent = (WeatherCache.WeatherChangeEvent)e;
            String locationId = weatherChangeEvent.locationId;
            String requestId = weatherChangeEvent.requestId;
            boolean match = locationId.equals(myLocation.getMainInfo().getId()) && requestId.equals("forecast");
            if (!match) return;
            WeatherRequest request = createRequest();
            updateWeather(request);
        }
    };

    /**
     * A global provider change rebuilds from cache, starts a non-manual load, and then hands the
     * same request to the auto-updater on the location's thread.
     */
    private rs.lib.l.b.EventListener onGlobalProviderChange = new rs.lib.l.b.EventListener<rs.lib.l.b.Event>() {
        public void onEvent(rs.lib.l.b.Event e) {
            Platform.getInstance().mainThreadController.checkThread();
            if (myIsDisposed) return;
            if (myLocation.getMainId() == null) {
                return;
            }

            WeatherRequest request = createRequest();
            updateWeather(request);
            loadWeather(false);
            // The updater is used only on the location's thread. The disposed check is repeated
            // there because dispose nulls the updater and may run between the queueing and the
            // job.
            myThreadController.queue(() -> {
                if (myIsDisposed) return;
                myAutoUpdater.setRequest(request);
            });
        }
    };

    /**
     * Runs on the main thread when a CacheRecordsTask ends. It drops unsuccessful results and
     * moves the rebuild to the location's thread, which cacheRecordsReady checks for.
     */
    private TaskItem.Callback onWeatherUpdateFinish = new TaskItem.Callback() {
        public void onFinish(TaskEvent e) {
            Platform.getInstance().mainThreadController.checkThread();

            // Cleared before the success check, so an unsuccessful finish also releases the
            // reference and dispose will not cancel it.
            myWeatherUpdateTask = null;

            TaskItem task = e.getTask();

            if (!task.isSuccess()) return;

            myThreadController.queue(new Job(){
                @Override
                public void run() {
                    if (myIsDisposed) return;
                    cacheRecordsReady((CacheRecordsTask)task);
                }});
        }
    };

    private rs.lib.l.b.EventListener tickExpired = (rs.lib.l.b.EventListener<rs.lib.l.b.Event>)e -> setExpired(true);

    /**
     * Creates the updater, timer and signals right away. The subscriptions to the weather manager
     * and its cache are posted to the main thread, so events sent before that post runs are not
     * seen.
     */
    public ForecastWeather(Location location) {
        myLocation = location;

        myThreadController = myLocation.getThreadController();
        myAutoUpdater = new WeatherUpdater(location);
        myAutoUpdater.name = "forecast/" + myLocation.name;

        myWeatherLink = new WeatherLink();
        // These one-second, one-repeat settings are replaced by updateExpired before each start.
        myExpirationTimer = new rs.lib.l.g.DelayTimer(1000L, 1);
        myExpirationTimer.getOnTick().add(tickExpired);
        onChange = new rs.lib.g.Signal();
        onNewTask = new rs.lib.g.Signal();

        Platform.getInstance().mainThreadController.post(new kotlin.jvm.functions.Function0<Unit>() {
            @Override
            public Unit invoke() {
                WeatherManager.geti().onNewTask.add(onWeatherLoadTaskLaunch);
                WeatherManager.geti().getCache().onWeatherChange.add(onWeatherChange);
                WeatherManager.geti().onProviderChange.add(onGlobalProviderChange);
                return null;
            }
        });
    }

    /**
     * Must run on the location's thread. The timer and updater are released at once, while the
     * cache task and manager subscriptions are released on the main thread. The flag is set first,
     * so every listener and queued job returns early in the meantime.
     */
    public void dispose() {
        myThreadController.checkThread();
        myIsDisposed = true;
        myExpirationTimer.getOnTick().remove(tickExpired);
        myExpirationTimer.stop();
        myExpirationTimer = null;

        myAutoUpdater.dispose();
        myAutoUpdater = null;

        Platform.getInstance().mainThreadController.post(()->{
            if (myWeatherUpdateTask != null) {
                myWeatherUpdateTask.cancel();
                myWeatherUpdateTask = null;
            }

            WeatherManager.geti().onNewTask.remove(onWeatherLoadTaskLaunch);
            WeatherManager.geti().getCache().onWeatherChange.remove(onWeatherChange);
            WeatherManager.geti().onProviderChange.remove(onGlobalProviderChange);

            return null;
        });
    }

    /**
     * Location state changed
     */
    void locationChange() {
        Platform.getInstance().mainThreadController.checkThread();
        // rebuild request
        WeatherRequest request = createRequest();
        // The rebuild starts now on the main thread; the auto-updater receives the same request
        // later on the location's thread.
        updateWeather(request);

        myLocation.getThreadController().queue(new Job() {
            @Override
            public void run() {
                if (myIsDisposed) return;
                myAutoUpdater.setRequest(request);
            }
        });
    }

    /**
     * Starts loading the forecast, or returns the already running task for the same request.
     * When manual, local and server caches are ignored.
     */
    public WeatherLoadTask loadWeather(boolean manually) {
        Platform.getInstance().mainThreadController.checkThread();

        WeatherRequest request = createRequest();

        // A manual load bypasses both the local and the server cache and is flagged as manual in
        // the request.
        request.ignoreLocalCache = manually;
        request.ignoreServerCache = manually;
        request.manual = manually;

        // The lookup key is only location id, request id and provider id. A running task is
        // therefore reused even if its cache flags differ from the ones just set.
        WeatherLoadTask task = WeatherManager.geti().findWeatherTask(request.getLocationId(), "forecast", request.getProviderId());
        if (task != null) {
            // reuse current task
            return task;
        }

        task = new WeatherLoadTask(request);
        task.start();
        return task;
    }

    /**
     * Makes a new CacheRecordsTask the current one. The previous task is captured in oldTask and
     * cancelled only from the new task's start signal, which also tells the location's weather
     * that an update began.
     */
    private void updateWeather(WeatherRequest request) {
        Platform.getInstance().mainThreadController.checkThread();
        CacheRecordsTask oldTask = myWeatherUpdateTask;
        myWeatherUpdateTask = new CacheRecordsTask(this, request);
        CacheRecordsTask newTask = myWeatherUpdateTask;
        newTask.onFinishCallback = onWeatherUpdateFinish;
        newTask.onStartSignal.add(new rs.lib.l.b.EventListener<rs.lib.l.b.Event>() {
            @Override
            public void onEvent(rs.lib.l.b.Event e) {
                TaskItem task = ((TaskEvent)e).getTask();
                myLocation.weather.weatherUpdateStart(task);
                // Only a task still running is cancelled; a finished one is left alone.
                if (oldTask != null && oldTask.isRunning()) {
                    oldTask.cancel();
                }
            }
        });
        myWeatherUpdateTask.start();
    }

    public WeatherRequest createRequest() {
        Platform.getInstance().mainThreadController.checkThread();
        String locationId = myLocation.getMainId();
        return createRequest(locationId, "forecast");
    }

    private WeatherRequest createRequest(String locationId, String requestId) {
        Platform.getInstance().mainThreadController.checkThread();
        // The location manager builds the request from the location id, the request id and the
        // provider id set through setMainProviderId.
        WeatherRequest request = myLocation.getLocationManager().createWeatherRequest(locationId, requestId, myMainProviderId);
        request.clientItem = myLocation.clientItem;
        return request;
    }

    /**
     * Resets all derived state first, so ranges from an earlier rebuild never mix with new ones.
     * Order matters: readLongterm sets the longterm list and range, fillNowcasting needs that
     * range to decide whether to splice, and buildHourGrid needs the nowcasting end index that
     * fillNowcasting sets.
     */
    private void cacheRecordsReady(CacheRecordsTask task) {
        myThreadController.checkThread();

        myGmtRange = null;
        myNowcastingGmtRange = null;
        myLongtermGmtRange = null;
        error = null;
        myFinishTime = 0;
        myForecastIntervals = new ArrayList<>();

        myHourGrid = null;
        // -1 means no nowcasting, and buildHourGrid then starts at index 0.
        myNowcastingEndIndex = -1;

        // With neither record, listeners still get a change event for the now-empty forecast.
        if (task.nowcastingRecord == null && task.longtermRecord == null) {
            rs.lib.g.ValueEvent delta = new rs.lib.g.ValueEvent(rs.lib.l.b.Event.CHANGE, new Object());
            onChange.dispatch(delta);
            return;
        }

        if (task.longtermRecord != null) {
            readLongterm(task.longtermRecord);
        }

        if (task.nowcastingRecord != null) {
            fillNowcasting(task.nowcastingRecord);
        }

        // Built whenever a longterm record exists, even one readLongterm skipped. If only
        // nowcasting intervals ended up in the list, the start index equals the list size and
        // buildHourGrid returns early.
        if (task.longtermRecord != null) {
            buildHourGrid();
        }

        rs.lib.g.ValueEvent delta = new rs.lib.g.ValueEvent(rs.lib.l.b.Event.CHANGE, new Object());
        onChange.dispatch(delta);
    }

    /**
     * Re-arms the expiration check from the longterm update time. Example: an update 10 hours old
     * gives updateAge 36000 s, so the wait is (50400 - 36000) * 1000 + 1000 = 14,401,000 ms. At 15
     * hours old the wait is negative and the flag is set at once.
     */
    private void updateExpired() {
        myThreadController.checkThread();
        setExpired(false);
        myExpirationTimer.stop();
        if (myLongtermUpdateTime == 0) return;
        // The age is truncated to whole seconds. An update time in the future gives a negative
        // age, which leaves the flag false and the timer stopped.
        long updateAge = (long)((TimeUtil.getCurrentGmt() - myLongtermUpdateTime) / 1000f);
        if (updateAge < 0) return;
        long wait = (EXPIRATION_AGE_SEC - updateAge) * 1000;
        if (wait < 0) {
            setExpired(true);
            return;
        }
        // The extra second puts the tick just past the expiration age.
        wait += 1000;
        myExpirationTimer.setDelay(wait);
        myExpirationTimer.setRepeatCount(1);
        myExpirationTimer.start();
    }

    public void setExpired(boolean b) {
        myThreadController.checkThread();
        // A change is dispatched only on an actual flip, so repeated calls with the same value are
        // silent.
        if (myIsExpired == b) return;
        myIsExpired = b;
        rs.lib.g.ValueEvent delta = new rs.lib.g.ValueEvent(rs.lib.l.b.Event.CHANGE, new Object());
        onChange.dispatch(delta);
    }

    public boolean isExpired() {
        myThreadController.checkThread();
        return myIsExpired;
    }

    /**
     * Checks the nowcasting intervals and places them in front of the longterm tail. The first
     * interval that is not exactly 15 minutes long, or that does not start where the previous one
     * ended, is logged and the whole nowcasting record is abandoned. The list and ranges then stay
     * as readLongterm left them.
     */
    private void fillNowcasting(WeatherCacheRecord record) {
        myThreadController.checkThread();
        List<WeatherInterval> forecastIntervals = ((ForecastWeatherRecord)record).intervals;

        if (forecastIntervals.size() == 0) {
            return;
        }

        WeatherInterval from = forecastIntervals.get(0);
        WeatherInterval to = forecastIntervals.get(forecastIntervals.size() - 1);

        // A missing time on the first start or the last end also abandons nowcasting.
        if (TimeUtil.isNaN(from.getStart()) || TimeUtil.isNaN(to.getEnd())) {
            rs.lib.Log.error(new IllegalStateException("ForecastWeather.fillNowcasting(), start or end time is missing"));
            return;
        }

        CurrentWeather currentWeather = myLocation.weather.current;
        SmartVisibility currentVisibility = currentWeather.getWeather().visibility;

        WeatherInterval previous = null;
        for (WeatherInterval item : forecastIntervals) {
            long length = item.getEnd() - item.getStart();

            // 900000 ms is 15 minutes. findFpIndexInNowcasting finds an index by dividing by this
            // fixed length, and gaps or overlaps would break that division too.
            if (length != 900000L) {
                com.crashlytics.android.Crashlytics.setString("start", TimeUtil.formatIso(item.getStart()));
                com.crashlytics.android.Crashlytics.setString("end", TimeUtil.formatIso(item.getEnd()));
                com.crashlytics.android.Crashlytics.setLong("lengthMs", length);
                rs.lib.Log.error(new IllegalStateException("Unexpected length of nowcasting interval, skipped"));
                return;
            }

            if (previous != null && item.getStart() != previous.getEnd()) {
                com.crashlytics.android.Crashlytics.setString("start", TimeUtil.formatIso(item.getStart()));
                com.crashlytics.android.Crashlytics.setString("end", TimeUtil.formatIso(item.getEnd()));
                com.crashlytics.android.Crashlytics.setLong("lengthMs", length);
                rs.lib.Log.error(new IllegalStateException("Nowcasting interval start does't match previous end"));
                return;
            }

            previous = item;

            // current visibility is copied to intervals without their own, up to an hour after the current weather update
            if (!currentVisibility.isProvided()) continue;

            SmartVisibility visibility = item.getWeather().visibility;

            if (!visibility.raw.isProvided()) {
                // Example: with the current update at 12:00, an interval starting 12:45 has age 45
                // min and takes the value, while one starting 13:15 does not. Intervals starting
                // before the update have a negative age and also take it.
                long age = item.getStart() - currentWeather.getUpdateTime();
                if (age <= TimeUtil.HOUR_MS) {
                    visibility.set(currentVisibility);
                }
            }
        }

        // Ranges and the end index are set only after every interval passed the checks.
        myNowcastingGmtRange = new rs.lib.time.TimeRange(from.getStart(), to.getEnd());

        myNowcastingEndIndex = forecastIntervals.size() - 1;

        // The joined list holds nowcasting at indexes 0 through myNowcastingEndIndex, which is
        // what the division in findFpIndexInNowcasting returns.
        if (myLongtermGmtRange == null) {
            // no longterm. overwrite all + gmtRange
            myGmtRange = myNowcastingGmtRange;
            myForecastIntervals = forecastIntervals;
            return;
        }

        // sweep existent points and leave only longterm
        ArrayList<WeatherInterval> sweep = new ArrayList<>(forecastIntervals);

        // Example: with nowcasting ending at 13:30, a longterm interval 12:00–13:00 is dropped,
        // 13:00–14:00 becomes a copy running 13:30–14:00, and 14:00–15:00 is kept as is.
        for (WeatherInterval existentPoint : myForecastIntervals) {
            if (existentPoint.getEnd() < to.getEnd()) {
                // skip point
                continue;
            }

            WeatherInterval longtermPoint = null;
            if (existentPoint.getStart() >= to.getEnd()) {
                // longterm point goes after nowcasting
                longtermPoint = existentPoint;
            } else {
                // create point starting after nowcasting
                longtermPoint = new WeatherInterval(existentPoint);
                longtermPoint.requestId = "forecast";
                longtermPoint.updateTime = myLongtermUpdateTime;
                longtermPoint.setStart(to.getEnd());
                // Only the longterm range moves; myGmtRange is a separate object and keeps the
                // original longterm start.
                myLongtermGmtRange.start = to.getEnd();
            }

            sweep.add(longtermPoint);
        }

        myForecastIntervals = sweep;
    }

    /**
     * Copies the longterm record into the list and ranges. An error is kept even when weather was
     * loaded. The provider id, link and list are taken before the emptiness and zero-time checks,
     * so those early returns leave the list set but no ranges, finish time or expiration update.
     */
    private void readLongterm(WeatherCacheRecord record) {
        myThreadController.checkThread();
        ServiceError error = record.getError();
        if (error != null) {
            this.error = error;
        }

        ForecastWeatherRecord forecastWeatherRecord = (ForecastWeatherRecord)record;
        if (!forecastWeatherRecord.isWeatherLoaded()) {
            return;
        }

        myLastResponseProviderId = forecastWeatherRecord.providerId;
        myWeatherLink = forecastWeatherRecord.link;
        myForecastIntervals = forecastWeatherRecord.intervals;
        if (myForecastIntervals.size() == 0) {
            rs.lib.Log.error("myForecastIntervals are empty, skipped");
            return;
        }
        myFinishTime = forecastWeatherRecord.finish;

        WeatherInterval from = myForecastIntervals.get(0);
        WeatherInterval to = myForecastIntervals.get(myForecastIntervals.size() - 1);
        // Zero times on the outer intervals leave the longterm range null, so hour-grid lookups
        // return -1.
        if (from.getStart() == 0 || to.getEnd() == 0) {
            com.crashlytics.android.Crashlytics.logException(new IllegalStateException("ForecastWeather.updateWeather(), start or end time is missing"));
            return;
        }

        myLongtermGmtRange = new rs.lib.time.TimeRange(from.getStart(), to.getEnd());
        myGmtRange = new rs.lib.time.TimeRange(from.getStart(), to.getEnd());

        // Taken from the record and used right away by updateExpired.
        myLongtermUpdateTime = forecastWeatherRecord.getUpdateTime();

        updateExpired();
    }

    /**
     * Build hourly grid for longterm area
     * Grid is a list of forecast interval indexes, one per hour from the first longterm interval to the last one
     */
    private void buildHourGrid() {
        myThreadController.checkThread();
        int count = myForecastIntervals.size();
        // First longterm index: one past the last nowcasting interval, or 0 when there is no
        // nowcasting.
        int nowcastingEndIndex = myNowcastingEndIndex != -1 ? myNowcastingEndIndex + 1 : 0;

        if (myForecastIntervals.size() == 0) return;
        if (nowcastingEndIndex >= myForecastIntervals.size()) return;

        myHourGrid = new ArrayList<Long>();
        long from = myForecastIntervals.get(nowcastingEndIndex).getStart();
        // The hour containing this start is grid index 0.
        long fromHours = TimeUtil.getHourIndex(from);

        // More than 500 intervals throws instead of building the grid.
        if (count > 500 || count < 0) {
            throw new IllegalStateException("forecastPointCount is too big, value=" + count);
        }

        for (int i = nowcastingEndIndex; i < count; i++) {
            long fromHoursIndex;
            long toHoursIndex;

            WeatherInterval forecastItem = myForecastIntervals.get(i);
            long start = forecastItem.getStart();
            long end = forecastItem.getEnd();

            // An interval that ends before it starts stops the build, so the grid covers only the
            // earlier hours.
            if (start > end) {
                com.crashlytics.android.Crashlytics.setString("from", TimeUtil.format(start));
                com.crashlytics.android.Crashlytics.setString("to", TimeUtil.format(end));
                rs.lib.Log.error(new IllegalStateException("forecast interval, from > to"));
                break;
            }

            fromHoursIndex = TimeUtil.getHourIndex(start);
            // Example: an interval from 14:00 to 17:00 has hour indexes 3 apart and is pushed
            // three times. A 15-minute interval inside one hour pushes nothing.
            toHoursIndex = TimeUtil.getHourIndex(end);

            // both indexes must start from 0
            long expectedHourIndex = fromHoursIndex - fromHours;

            // A mismatch means a gap or overlap before this interval. It is only logged, and the
            // interval is still appended at the grid's current end.
            if (expectedHourIndex != myHourGrid.size()) {
                com.crashlytics.android.Crashlytics.setLong("expectedHourIndex", expectedHourIndex);
                com.crashlytics.android.Crashlytics.setInt("grid.length", myHourGrid.size());
                rs.lib.Log.error(new IllegalStateException("ForecastWeather.buildHourGrid(), index mismatched"));
            }

            long nhours = toHoursIndex - fromHoursIndex;

            // An interval over 100 hours adds nothing and leaves the grid short by its hours. It
            // throws only when Debug.enabled is set.
            if (nhours > 100) {
                com.crashlytics.android.Crashlytics.setLong("nhours", nhours);
                com.crashlytics.android.Crashlytics.setString("from", TimeUtil.formatIso(start));
                com.crashlytics.android.Crashlytics.setString("to", TimeUtil.formatIso(end));
                com.crashlytics.android.Crashlytics.setString("location", myLocation.getId());
                com.crashlytics.android.Crashlytics.setString("name", myLocation.getInfo().getName());
                IllegalStateException e = new IllegalStateException("nhours is too big");
                if (Debug.enabled) throw e;
                else rs.lib.Log.error(e);
                continue;
            }

            pushPointIndexToGrid(myHourGrid, nhours, i);
        }
    }

    /**
     * Appends fi nhours times; zero or negative nhours adds nothing.
     */
    private void pushPointIndexToGrid(List<Long> grid, long nhours, long fi) {
        myThreadController.checkThread();
        for (int j = 0; j < nhours; j++) {
            grid.add(fi);
        }
    }

    /**
     * Finds the forecast interval for the GMT time
     */
    public WeatherInterval findForecastIntervalForGmt(long moment) {
        myThreadController.checkThread();
        int pointIndex = findForecastPointIndexForGmt(moment);
        // Returns null when neither the nowcasting range nor the hour grid covers the moment.
        return pointIndex == -1 ? null : myForecastIntervals.get(pointIndex);
    }

    /**
     * Returns intervals overlapping the GMT range specified.
     */
    public List<WeatherInterval> findForecastIntervals(long moment0, long moment1) {
        myThreadController.checkThread();
        return rs.lib.e.ArrayUtil.filter(myForecastIntervals, new rs.lib.e.ArrayUtil.Condition<WeatherInterval>() {
            @Override
            protected boolean condition() {
                // An interval ending exactly at moment0 is excluded, while one starting exactly at
                // moment1 is included.
                return item.getEnd() > moment0 && item.getStart() <= moment1;
            }
        });
    }

    /**
     * Returns NaN when no interval covers the moment, and the interval's own temperature when it
     * has no next interval. Otherwise it interpolates toward the next interval's temperature by
     * the elapsed fraction. Example: 12:15 inside 12:00–13:00 gives part 0.25.
     */
    public float findTemperatureForGmt(long moment) {
        myThreadController.checkThread();
        WeatherInterval interval = findForecastIntervalForGmt(moment);
        if (interval == null) return Float.NaN;

        MomentWeather weather = interval.getWeather();
        float value = weather.temperature.getValue();
        YoNumber number = myTempYoNumber;
        number.setValue(value);

        if (interval.getNext() != null) {
            float part = (float)(moment - interval.getStart()) / (float)(interval.getEnd() - interval.getStart());
            number.interpolate(interval.getNext().getWeather().temperature, part);
        }

        return number.value;
    }

    public MomentWeather findWeatherForGmt(long moment) {
        myThreadController.checkThread();
        WeatherInterval interval = findForecastIntervalForGmt(moment);
        if (interval == null) return null;
        return interval.getWeather();
    }

    /**
     * Result is an index in the forecast interval list
     * @param moment GMT time
     * @return index or -1 when point not from our domain
     */
    public int findForecastPointIndexForGmt(long moment) {
        myThreadController.checkThread();

        if (moment == 0) {
            // something wrong
            return -1;
        }

        // Nowcasting is used where it covers the moment. An index past the list end is reported
        // with context, and the hour grid is then tried, as it is for any moment outside the
        // nowcasting range.
        if (myNowcastingGmtRange != null) {
            int fp = findFpIndexInNowcasting(moment);

            if (fp > myForecastIntervals.size() - 1) {
                com.crashlytics.android.Crashlytics.setString("gmt", TimeUtil.formatIso(moment));
                com.crashlytics.android.Crashlytics.setInt("result", fp);
                com.crashlytics.android.Crashlytics.setInt("myForecastIntervals.size()", myForecastIntervals.size());
                com.crashlytics.android.Crashlytics.setString("myForecastIntervals[0]", myForecastIntervals.get(0).toString());
                com.crashlytics.android.Crashlytics.setString("myForecastIntervals[size - 1]", myForecastIntervals.get(myForecastIntervals.size() - 1).toString());
                com.crashlytics.android.Crashlytics.setString("myNowcastingGmtRange", myNowcastingGmtRange != null ? myNowcastingGmtRange.toString() : null);
                com.crashlytics.android.Crashlytics.logException(new IllegalStateException("Nowcasting index out of range"));
            } else if (fp != -1) {
                return fp;
            }
        }

        return findFpIndexInHourGrid(moment);
    }

    private int findFpIndexInNowcasting(long moment) {
        // The range is half-open, so the end moment belongs to the longterm part. Example: 37
        // minutes after the start gives 2,220,000 / 900,000 = 2, the third interval.
        if (moment >= myNowcastingGmtRange.start && moment < myNowcastingGmtRange.end) {
            // we have all 15 minute point until nowcasting range end
            long delta = moment - myNowcastingGmtRange.start;
            return (int)(delta / 900000L);
        }

        return -1;
    }

    private int findFpIndexInHourGrid(long moment) {
        if (myLongtermGmtRange == null) return -1;
        if (myHourGrid == null) return -1;

        // Example: a longterm start at 13:30 gives a base of 13:00. A moment at 15:10 is then 2.17
        // hours later, which is floored to grid index 2.
        long fromHour = myLongtermGmtRange.start / TimeUtil.HOUR_MS;
        long hourMoment = fromHour * TimeUtil.HOUR_MS;

        float secondsFromStartMoment = (float)(moment - hourMoment) / 1000;
        float minutesFromStartMoment = secondsFromStartMoment / 60;
        float hoursFromStartMoment = minutesFromStartMoment / 60;
        int index = (int)Math.floor(hoursFromStartMoment);

        // Moments before the base hour or past the last grid hour give -1.
        if (index < 0 || index > myHourGrid.size() - 1) {
            return -1;
        }

        return (int)(long)myHourGrid.get(index);
    }

    public boolean have() {
        myThreadController.checkThread();
        // True as soon as any interval is held, nowcasting or longterm.
        return myForecastIntervals.size() != 0;
    }

    public long getLongtermUpdateTime() {
        myThreadController.checkThread();
        return myLongtermUpdateTime;
    }

    /**
     * Returns the forecast provider id resolved for the main location
     */
    public String resolveProviderId() {
        return myLocation.getLocationManager().resolveProviderId(myLocation.getMainId(), "forecast");
    }

    public rs.lib.time.TimeRange getGmtRange() {
        myThreadController.checkThread();
        return myGmtRange;
    }

    long getFinishTime() {
        myThreadController.checkThread();
        return myFinishTime;
    }

    public void setAutoUpdate(boolean value) {
        myThreadController.checkThread();
        // The flag is stored even after dispose. It is forwarded only while an updater exists.
        if (myIsAutoUpdate == value) return;
        myIsAutoUpdate = value;
        if (myAutoUpdater != null) {
            myAutoUpdater.setEnabled(value);
        }
    }

    /**
     * Return number of forecast days.
     */
    public int findForecastDayCount() {
        // Counts local calendar days from today to the forecast end. The longterm record's finish
        // time is used when set, otherwise the end of myGmtRange, shifted to the location's time
        // zone. Example: today the 10th and an end on the 13th at 18:00 give a day delta of 3 and
        // a count of 4; an end at 09:00 moves to the 12th and gives 3.
        myThreadController.checkThread();
        if (myGmtRange == null) {
            return 0;
        }

        long dailyRangeEnd = getFinishTime();
        if (dailyRangeEnd == 0) {
            dailyRangeEnd = myGmtRange.end;
        }

        float timeZone = myLocation.getInfo().getTimeZone();
        long forecastRecordEnd = TimeUtil.gmtToLocal(dailyRangeEnd, timeZone);
        long now = createTodayDate();

        // When TimeUtil.getHour of the local end is 15 or less, the end moves back one day, so
        // that last day is not counted.
        if (TimeUtil.getHour(forecastRecordEnd) <= 15) {
            // a forecast ending early in the day doesn't count that day
            forecastRecordEnd -= TimeUtil.DAY_MS;
        }

        long diff = TimeUtil.getDayDelta(forecastRecordEnd, now);
        int count = (int)diff + 1;

        // A forecast ending before today gives 0, never a negative count.
        if (count <= 0) {
            return 0;
        }

        return count;
    }

    /**
     * Returns what date is today
     */
    public long createTodayDate() {
        myThreadController.checkThread();
        float timeZone = myLocation.getInfo().getTimeZone();
        // This is the current local time, not midnight; findForecastDayCount uses only its day
        // through getDayDelta.
        long now = TimeUtil.getLocalTime(timeZone);

        // sometimes time is set wrong on computer
        rs.lib.time.TimeRange gmtRange = myGmtRange;
        if (gmtRange != null && !Debug.test) {
            long startDate = TimeUtil.gmtToLocal(gmtRange.start, timeZone);
            // Example: a forecast starting on the 20th in local time while the device says the
            // 12th gives a diff of 8, which exceeds 5, so the forecast start date is returned.
            long diff = TimeUtil.getDayDelta(startDate, now);
            final int MAX_VALID_DIFF = 5;
            // Only a forecast starting more than MAX_VALID_DIFF ahead of the device date replaces
            // today. A device date ahead of the forecast is kept, and the check is skipped when
            // Debug.test is set.
            if (diff > MAX_VALID_DIFF) {
                // something wrong, probably time is set wrong on computer
                rs.lib.Log.warning("Date is setWrong on computer probably");
                now = startDate;
            }
        }

        return now;
    }

    public boolean isDebugJson() {
        return myDebugJson != null;
    }

    public String getLastResponseProviderId() {
        myThreadController.checkThread();
        return myLastResponseProviderId;
    }

    public WeatherLink getWeatherLink() {
        return myWeatherLink;
    }

    public List<WeatherInterval> getForecastIntervals() {
        myThreadController.checkThread();
        return myForecastIntervals;
    }

    public void setMainProviderId(String value) {
        Platform.getInstance().mainThreadController.checkThread();
        // A change only marks the location's whole delta; it does not rebuild or reload here.
        boolean same = ObjectUtil.equal(myMainProviderId, value);
        if (same) return;
        myMainProviderId = value;
        myLocation.getDelta().all = true;
    }

    public String toStringFirstPoint() {
        myThreadController.checkThread();

        if (!have()) {
            return "no";
        }

        String result = "provider=" + myLastResponseProviderId + "\n" + "expired=" + isExpired();

        if (myForecastIntervals.size() != 0) {
            result += "\n" + "first point\n" + myForecastIntervals.get(0).toString();
        }

        return result;
    }

    public rs.lib.time.TimeRange getLongTermGmtRange() {
        return myLongtermGmtRange;
    }

    public rs.lib.time.TimeRange getNowcastingGmtRange() {
        return myNowcastingGmtRange;
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        // No thread check is made here, but isExpired checks the thread.
        b.append("provider=" + myLastResponseProviderId + "\n" + "expired=" + isExpired() + "\n");
        for (int i = 0; i < myForecastIntervals.size(); i++) {
            WeatherInterval point = myForecastIntervals.get(i);
            b.append(i);
            b.append("  ");
            b.append(point.toStringShallow());
            b.append("\n\n");
        }

        return b.toString();
    }

    public WeatherUpdater getAutoUpdater() {
        myThreadController.checkThread();
        return myAutoUpdater;
    }

    /**
     * Takes effect when the next CacheRecordsTask starts and reads it; this setter makes no thread
     * check.
     */
    public void setDebugJson(JSONObject value) {
        myDebugJson = value;
        myLocation.getDelta().all = true;
    }

    /**
     * We have two records here.
     * One can be null and they are updated independently.
     */
    private static class CacheRecordsTask extends TaskItem {
        private final ForecastWeather myHost;
        private String myCurrentProviderId;
        private String myProviderId;
        private boolean myIsGeoLocation;
        private String myClientItem;
        private String myResolvedId;
        private LocationManager myLocationManager;
        private JSONObject myDebugJson;
        private String myForecastProviderId;
        private rs.lib.l.f.ThreadController myThreadController;
        private WeatherRequest myRequest;

        /**
         * Filled by the callbacks below. Either record may stay null, and the host treats both
         * being null as an empty forecast.
         */
        WeatherCacheRecord nowcastingRecord;
        WeatherCacheRecord longtermRecord;

        /**
         * Captures location and provider facts when the task is built, so a later location change
         * does not alter a task already created. The debug JSON is read later, at start.
         */
        CacheRecordsTask(ForecastWeather host, WeatherRequest request) {
            myHost = host;
            myRequest = request;
            Location location = myHost.myLocation;
            myLocationManager = location.getLocationManager();
            myResolvedId = location.getMainInfo().getId();
            myClientItem = location.clientItem;
            myIsGeoLocation = location.isMainGeoLocation();
            myProviderId = myHost.myMainProviderId;
            // The current and forecast provider ids decide in onLongtermRecordReady whether a
            // nowcasting record is requested.
            myCurrentProviderId = location.getLocationManager().findProviderId(location.getMainId(), "current");
            myForecastProviderId = location.getLocationManager().findProviderId(location.getMainId(), "forecast");
        }

        @Override
        protected void doStart() {
            Platform.getInstance().mainThreadController.checkThread();
            myDebugJson = myHost.myDebugJson;

            // A main location that is a geolocation asks the location manager for the best
            // transient forecast record, while other locations read the cache for the request.
            // Both paths continue in onLongtermRecordReady.
            if (myIsGeoLocation) {
                myLocationManager.findBestTransientWeatherRecord(true, "forecast", (WeatherCacheRecord record) -> {
                    onLongtermRecordReady(record);
                });
            }
            else {
                WeatherManager.geti().getCache().asyncRequestRecord(myRequest, (WeatherCacheRecord record) -> {
                    onLongtermRecordReady(record);
                });
            }
        }

        private void onLongtermRecordReady(WeatherCacheRecord record) {
            Platform.getInstance().mainThreadController.checkThread();

            // Debug JSON replaces any record found, including a missing one.
            if (myDebugJson != null) {
                rs.lib.Log.debug("myDebugJson is not null");
                record = new ForecastWeatherRecord("debug", "debug", "debug");
                record.readWeatherJson(myDebugJson);
            }

            longtermRecord = null;
            String resolvedId = myResolvedId;
            if (record != null) {
                longtermRecord = WeatherCacheRecord.clone(record);
                // The nowcasting request is then keyed by the record's own location id rather than
                // the id captured at construction.
                resolvedId = record.getLocationId();
            }

            // Nowcasting is fetched only when either provider id equals the fixed id checked for
            // it. Otherwise the task finishes with just the longterm record.
            boolean skipNowcasting = !"foreca-nowcasting".equals(myCurrentProviderId) && !"foreca".equals(myForecastProviderId);

            if (skipNowcasting) {
                mainRecordsReady();
                return;
            }

            requestNowcastingRecord(resolvedId);
        }

        private void requestNowcastingRecord(String locationId) {
            Platform.getInstance().mainThreadController.checkThread();
            // Uses the main provider id captured when the task was built.
            WeatherRequest request = myLocationManager.createWeatherRequest(locationId, "nowcasting", myProviderId);
            request.clientItem = myClientItem;
            WeatherRecordLoadTask task = new WeatherRecordLoadTask(request);
            task.onFinishCallback = new TaskItem.Callback() {
                @Override
                public void onFinish(TaskEvent e) {
                    WeatherCacheRecord record = task.getRecord();
                    // A missing record still finishes the task, with nowcastingRecord left null.
                    if (record != null) {
                        nowcastingRecord = WeatherCacheRecord.clone(record);
                    }
                    mainRecordsReady();
                }
            };
            task.start();
        }

        private void mainRecordsReady() {
            Platform.getInstance().mainThreadController.checkThread();
            // A cancelled task stops here without calling done. A disposed location ends the task
            // with an error rather than with records.
            if (isCancelled()) return;
            if (myHost.myLocation.isDisposed()) {
                errorFinish(new ServiceError("error", rs.lib.k.Localizer.get("Error")));
                return;
            }

            done();
        }
    }
}
