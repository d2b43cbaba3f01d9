/*
 * Keeps the current-conditions weather for one location up to date and tells listeners when it
 * changes or goes stale. On the main thread it subscribes to the weather manager for new load
 * tasks, cache changes and provider changes. Cache and provider changes start a CacheRecordTask
 * that reads the matching record; a successful read is handed to the location's thread controller,
 * copied into weather, and an expiry timer is armed. onNewTask forwards only load tasks for this
 * location's main id, "current" and the resolved provider, while onChange fires when a record is
 * applied or cleared and on each flip of the expired flag.
 */
package yo.lib.model.location.weather;

import kotlin.TypeCastException;
import kotlin.Unit;

import org.json.JSONObject;

import rs.lib.l.e.TaskItem;
import rs.lib.l.e.TaskEvent;
import rs.lib.l.Job;
import rs.lib.ServiceError;
import rs.lib.Platform;
import rs.lib.time.TimeUtil;
import rs.lib.util.ObjectUtil;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.StationInfo;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.model.CurrentWeatherRecord;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherLink;

public final class CurrentWeather {
	/**
	 * Expiration ages are in seconds; updateExpired picks one of these three for each applied
	 * record.
	 */
	static private final long DEFAULT_EXPIRATION_AGE_SEC = 3 * 60 * 60; // 3 hours
	private final static long PRESENTATION_SAFE_EXPIRATION_AGE_SEC = 8 * 60 * 60; // 8 hours
	/**
	 * When the station info reports isPws, this shorter age overrides both the default and the
	 * presentation-safe age.
	 */
	private final static long PWS_EXPIRATION_AGE_SEC = 80 * 60; // 80 min

	private static final String LOG_TAG = CurrentWeather.class.getSimpleName();
	private Location myLocation;
	private rs.lib.l.f.ThreadController myThreadController;
	private boolean myIsDisposed;
	private WeatherUpdater myAutoUpdater;
	public MomentWeather weather;
	private WeatherLink myWeatherLink;
	/**
	 * When true, updateExpired uses the 8-hour age instead of the 3-hour one, unless the station
	 * rule overrides it.
	 */
	public boolean presentationSafeExpirationAge = false;
	private String myMainProviderId;
	private boolean myIsAutoUpdate = false;
	private String myLastResponseProviderId;
	public rs.lib.g.Signal onChange;
	public rs.lib.g.Signal onNewTask;
	/**
	 * Re-dispatches a manager-wide load task only if it fetches "current" weather for this
	 * location's main id from the provider the location manager resolves for that id. It does
	 * nothing after disposal or while the location has no main id.
	 */
	private rs.lib.l.b.EventListener onWeatherLoadTaskLaunch = new rs.lib.l.b.EventListener<rs.lib.l.b.Event>() {
		@Override
		public void onEvent(rs.lib.l.b.Event e) {
			Platform.getInstance().mainThreadController.checkThread();
			if (myIsDisposed) return;
			if (myLocation.getMainId() == null) return;
			final WeatherLoadTask task = (WeatherLoadTask)((rs.lib.l.e.TaskEvent)e).getTask();
			WeatherRequest request = task.getRequest();
			String locationId = request.getLocationId();
			String requestId = request.getRequestId();
			String providerId = request.getProviderId();
			String mainId = myLocation.getMainInfo().getId();
			boolean match = ObjectUtil.equal(locationId, mainId) && ObjectUtil.equal(requestId, "current") && ObjectUtil.equal(providerId, myLocation.getLocationManager().findProviderId(mainId, "current"));
			if (!match) return;

			rs.lib.l.e.TaskEvent event = new rs.lib.l.e.TaskEvent(task);
			onNewTask.dispatch(event);
		}
	};

	/**
	 * A cache write for this location's "current" record triggers a fresh CacheRecordTask, which
	 * cancels any older one still running once it starts.
	 */
	private rs.lib.l.b.EventListener onWeatherChange = new rs.lib.l.b.EventListener<rs.lib.l.b.Event>() {
		@Override
		public void onEvent(rs.lib.l.b.Event e) {
			Platform.getInstance().mainThreadController.checkThread();
			if (myIsDisposed) return;
			if (myLocation.getMainId() == null) return;
			WeatherCache.WeatherChangeEvent event = (WeatherCache.WeatherChangeEvent)e;
			String id = event.locationId;
			boolean match = ObjectUtil.equal(id, myLocation.getMainInfo().getId()) && ObjectUtil.equal(event.requestId, "current");
			if (!match) return;
			WeatherRequest request = createRequest();
			updateWeather(request);
		}
	};
	/**
	 * A global provider switch re-reads the cache, starts a non-forced load (or reuses a matching
	 * one already in flight), and retargets the auto-updater.
	 */
	private rs.lib.l.b.EventListener onGlobalProviderChange = new rs.lib.l.b.EventListener<rs.lib.l.b.Event>() {
		@Override
		public void onEvent(rs.lib.l.b.Event e) {
			Platform.getInstance().mainThreadController.checkThread();
			if (myIsDisposed) return;
			if (myLocation.getMainId() == null) return;
			final WeatherRequest request = createRequest();
			updateWeather(request);
			loadWeather(false);
			// The auto-updater is reached through the location's thread queue, and the job skips
			// it if disposal happened in the meantime.
			myThreadController.queue(() -> {
				if (myIsDisposed) return;
				myAutoUpdater.setRequest(request);
			});
		}
	};

	/**
	 * Clears the pending-task reference first, then passes a successful record to the location
	 * thread, because cacheRecordReady checks that it runs there.
	 */
	private TaskItem.Callback onWeatherUpdateFinish = new TaskItem.Callback() {
		@Override
		public void onFinish(TaskEvent e) {
			Platform.getInstance().mainThreadController.checkThread();
			myWeatherUpdateTask = null;
			final CacheRecordTask task = (CacheRecordTask)e.getTask();
			if (!task.isSuccess()) return;

			myThreadController.queue(new Job() {
				@Override
				public void run() {
					if (myIsDisposed) return;

					cacheRecordReady(task.currentRecord);
				}
			});
		}
	};
	private CacheRecordTask myWeatherUpdateTask;
	/**
	 * Fires when the timer armed by updateExpired runs out.
	 */
	private rs.lib.l.b.EventListener tickExpired = (rs.lib.l.b.EventListener<rs.lib.l.b.Event>) (e) -> setExpired(true);
	private rs.lib.l.g.DelayTimer myExpirationTimer;
	private boolean myIsExpired = false;
	private JSONObject myDebugJson;

	public CurrentWeather(Location location) {
		myLocation = location;
		myThreadController = location.getThreadController();
		weather = new MomentWeather();
		// The delay and repeat count set here are replaced by updateExpired before every start.
		myExpirationTimer = new rs.lib.l.g.DelayTimer(1000L, 1);
		myExpirationTimer.getOnTick().add(tickExpired);
		myWeatherLink = new WeatherLink();
		myAutoUpdater = new WeatherUpdater(location);
		myAutoUpdater.name = "current/" + myLocation.name;
		onChange = new rs.lib.g.Signal<>();
		onNewTask = new rs.lib.g.Signal<>();
		// Subscriptions are posted to the main thread, where all three listeners check that they
		// run.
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
	 * Must run on the location's thread. The disposed flag is set first so that queued jobs and
	 * listeners still in flight return early. The running cache read and the manager subscriptions
	 * are released later on the main thread; after this, getAutoUpdater returns null.
	 */
	public void dispose() {
		myThreadController.checkThread();
		myIsDisposed = true;
		myExpirationTimer.stop();
		myAutoUpdater.dispose();
		myAutoUpdater = null;

		Platform.getInstance().mainThreadController.post(() ->{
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
	 * Re-reads the cache for the location's current main id and retargets the auto-updater on the
	 * location thread.
	 */
	public void locationChange() {
		Platform.getInstance().mainThreadController.checkThread();
		final WeatherRequest request = createRequest();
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
	 * If the manager already has a task for the same location id, "current" and provider, that
	 * task is returned and the force flags are not applied to it. Otherwise force sets
	 * ignoreLocalCache, ignoreServerCache and manual together on a newly started task.
	 */
	public WeatherLoadTask loadWeather(boolean force) {
		Platform.getInstance().mainThreadController.checkThread();
		WeatherRequest request = createRequest();
		request.ignoreLocalCache = force;
		request.ignoreServerCache = force;
		request.manual = force;
		WeatherLoadTask t = WeatherManager.geti().findWeatherTask(request.getLocationId(), "current", request.getProviderId());
		if (t != null) return t;
		t = new WeatherLoadTask(request);
		t.start();
		return t;
	}

	/**
	 * Replaces the pending cache read. The previous task is cancelled only when the new one
	 * actually starts and only if it is still running. Each started task is also registered with
	 * the location's weather update watcher.
	 */
	private void updateWeather (WeatherRequest request) {
		Platform.getInstance().mainThreadController.checkThread();
		CacheRecordTask oldTask = myWeatherUpdateTask;
		myWeatherUpdateTask = new CacheRecordTask(this, request);
		myWeatherUpdateTask.onFinishCallback = onWeatherUpdateFinish;
		myWeatherUpdateTask.onStartSignal.add(new rs.lib.l.b.EventListener<rs.lib.l.b.Event>() {
			@Override
			public void onEvent(rs.lib.l.b.Event e) {
				Platform.getInstance().mainThreadController.checkThread();
				TaskItem task = ((TaskEvent)e).getTask();
				myLocation.weather.weatherUpdateStart(task);
				if (oldTask == null || !oldTask.isRunning()) return;
				oldTask.cancel();
			}
		});
		myWeatherUpdateTask.start();

	}

	/**
	 * myMainProviderId stays null until setMainProviderId sets it, and it is passed to the
	 * location manager as is.
	 */
	public WeatherRequest createRequest () {
		Platform.getInstance().mainThreadController.checkThread();
		String locationId = myLocation.getMainId();
		LocationManager locationManager = myLocation.getLocationManager();
		WeatherRequest request = locationManager.createWeatherRequest(locationId, "current", myMainProviderId);
		request.clientItem = myLocation.clientItem;
		return request;
	}

	/**
	 * Repeating the current value does nothing. A new value re-reads the cache and sets the
	 * auto-updater's request directly, without queuing.
	 */
	public void setMainProviderId(String value) {
		Platform.getInstance().mainThreadController.checkThread();
		if (ObjectUtil.equal(myMainProviderId, value)) return;

		myMainProviderId = value;
		WeatherRequest request = createRequest();
		updateWeather(request);
		myAutoUpdater.setRequest(request);
	}

	/**
	 * A null record clears weather but leaves the link, provider id and expired flag unchanged.
	 * Otherwise content, any error, link and provider id are taken from the record and expiry is
	 * recomputed. Both paths dispatch onChange with a placeholder value.
	 */
	private void cacheRecordReady (CurrentWeatherRecord record) {
		myThreadController.checkThread();

		if (record == null) {
			weather.clear();
		}
		else {
			myLastResponseProviderId = record.weather.providerId;
			weather.setContent(record.weather);
			ServiceError e = record.getError();
			if (e != null)
			{
				weather.setError(e);
			}
			weather.apply();

			myWeatherLink = record.weather.link;
			updateExpired();
		}

		rs.lib.g.ValueEvent event = new rs.lib.g.ValueEvent(rs.lib.l.b.Event.CHANGE, new Object());
		onChange.dispatch(event);
	}

	/**
	 * Example: update time 2 h ago, default age, so 10800 - 7200 = 3600 s remain and the timer is
	 * set to 3601000 ms. With the 80-min station age, 4800 - 7200 < 0 and weather is marked
	 * expired at once. A NaN or future update time leaves it unexpired with no timer.
	 */
	private void updateExpired() {
		myThreadController.checkThread();
		// Every applied record starts out unexpired; this alone can fire onChange.
		setExpired(false);
		myExpirationTimer.stop();
		long updateTime = weather.updateTime.value;

		if (TimeUtil.isNaN(updateTime)) {
			return;
		}

		// Milliseconds become whole seconds through float division truncated toward zero.
		long timePassed = (long)((TimeUtil.getCurrentGmt() - updateTime) / 1000.0f);
		if (timePassed < 0.0f) return;

		long expirationAge;
		if (presentationSafeExpirationAge) {
			expirationAge = PRESENTATION_SAFE_EXPIRATION_AGE_SEC;
		}
		else {
			expirationAge = DEFAULT_EXPIRATION_AGE_SEC;
		}
		StationInfo stationInfo = myLocation.getInfo().getStationInfo();
		if (stationInfo != null && stationInfo.isPws()) {
			expirationAge = PWS_EXPIRATION_AGE_SEC;
		}
		timePassed = expirationAge - timePassed;
		if (timePassed < 0.0f) {
			setExpired(true);
			return;
		}
		// The extra second makes the tick land after the age has fully passed.
		myExpirationTimer.setDelay(timePassed * 1000 + 1000);
		myExpirationTimer.setRepeatCount(1);
		myExpirationTimer.start();
	}

	/**
	 * onChange is dispatched only on a real change of the flag.
	 */
	public void setExpired(boolean value) {
		myThreadController.checkThread();
		if (myIsExpired == value) return;
		myIsExpired = value;

		rs.lib.g.ValueEvent event = new rs.lib.g.ValueEvent(rs.lib.l.b.Event.CHANGE, new Object());
		onChange.dispatch(event);
	}

	public boolean isExpired() {
		myThreadController.checkThread();

		return myIsExpired;
	}

	/**
	 * The flag is still stored after disposal, when there is no updater left to pass it to.
	 */
	public void setAutoUpdate(boolean value) {
		myThreadController.checkThread();
		if (myIsAutoUpdate == value) return;
		myIsAutoUpdate = value;
		if (myAutoUpdater != null) {
			myAutoUpdater.setEnabled(value);
		}
	}

	public MomentWeather getWeather() {
		return weather;
	}

	public boolean have() {
		return weather.have;
	}

	public WeatherLink getWeatherLink() {
		return myWeatherLink;
	}

	public long getUpdateTime() {
		return weather.updateTime.value;
	}

	public String getLastResponseProviderId() {
		return myLastResponseProviderId;
	}

	public WeatherUpdater getAutoUpdater() {
		return myAutoUpdater;
	}

	/**
	 * Read when the next CacheRecordTask starts, where it replaces the cached record with one
	 * parsed from this JSON.
	 */
	public void setDebugJson(JSONObject value) {
		myDebugJson = value;
		myLocation.getDelta().all = true;
	}

	public String toString() {
		String s = "";
		s += "provider=" + myLastResponseProviderId + "\n" ;
		s += "expired=" + isExpired() + "\n";
		s += weather.toString();
		return s;
	}

	/**
	 * One read of the current record, run on the main thread. Location data is captured at
	 * construction. On start, a geo-location takes the best transient record and any other
	 * location asks the cache for the request; either source reports back through OnRecordReady.
	 */
	private static class CacheRecordTask extends TaskItem {
		final private CurrentWeather myHost;
		private WeatherRequest myRequest;
		private String myResolvedId;
		private String myClientItem;
		private boolean myIsGeoLocation;
		private JSONObject myDebugJson;
		private LocationManager myLocationManager;
		public CurrentWeatherRecord currentRecord = null;

		CacheRecordTask(CurrentWeather host, WeatherRequest request) {
			Platform.getInstance().mainThreadController.checkThread();
			myHost = host;
			myRequest = request;
			final Location location = myHost.myLocation;
			myLocationManager = location.getLocationManager();
			myResolvedId = location.getMainInfo().getId();
			myClientItem = location.clientItem;
			myIsGeoLocation = location.isMainGeoLocation();
		}

		@Override
		protected void doStart () {
			Platform.getInstance().mainThreadController.checkThread();
			myDebugJson = myHost.myDebugJson;
			if (rs.lib.Log.debugEnabled) rs.lib.Log.debug("CurrentWeather.mainStart(), resolvedId=" + myResolvedId);

			if (myIsGeoLocation) {
				myLocationManager.findBestTransientWeatherRecord(true, "current", new OnRecordReady());

				return;
			}

			WeatherManager.geti().getCache().asyncRequestRecord(myRequest, new OnRecordReady());
		}

		private class OnRecordReady implements WeatherCacheRecord.Callback {
			@Override
			public void run(WeatherCacheRecord record) {
				Platform.getInstance().mainThreadController.checkThread();
				if (rs.lib.Log.debugEnabled) rs.lib.Log.debug( "CurrentWeather.mainStart.callback(), locationResolvedId="
						+ myResolvedId + ", citem=" + myClientItem + ", record.expired=" + ((record != null) ? record.isExpired() : "null"));

				mainRecordReady(record);
			}
		}

		/**
		 * Debug JSON overrides whatever the source returned. A record of the wrong type is
		 * reported and the task ends through done() with currentRecord still null, so the host
		 * clears its weather. A null record is reported but the task still finishes normally with
		 * a null result. Cancellation or a disposed host returns without finishing, and a disposed
		 * location finishes with an error.
		 */
		private void mainRecordReady (WeatherCacheRecord cacheRecord) {
			Platform.getInstance().mainThreadController.checkThread();
			CurrentWeatherRecord record = null;
			if (myDebugJson != null) {
				cacheRecord = record = new CurrentWeatherRecord("debug", "debug", "debug");
				record.readWeatherJson(myDebugJson);
			}
			if (cacheRecord != null) {
				if (!(cacheRecord instanceof CurrentWeatherRecord)) {
					com.crashlytics.android.Crashlytics.setString("record", cacheRecord.toString());
					com.crashlytics.android.Crashlytics.logException(new TypeCastException("record is not CurrentWeatherRecord"));
					done();
					return;
				}
				// The host works on a clone, not on the instance the cache returned.
				currentRecord = (CurrentWeatherRecord) cacheRecord.clone();
			}
			else {
				com.crashlytics.android.Crashlytics.logException(new RuntimeException("current record is null unexpectedly"));
			}
			if (isCancelled()) return;
			if (myHost.myIsDisposed) return;
			if (myHost.myLocation.isDisposed()) {
				errorFinish(new ServiceError("error", rs.lib.k.Localizer.get("Error")));
				return;
			}
			done();
		}
	}

}
