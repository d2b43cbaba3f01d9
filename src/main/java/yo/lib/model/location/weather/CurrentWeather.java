package yo.lib.model.location.weather;

import e.n;
import e.r;

import org.json.JSONObject;

import rs.lib.l.e.c_2;
import rs.lib.l.e.e_2;
import rs.lib.l.g_2;
import rs.lib.r_2;
import rs.lib.t_2;
import rs.lib.time.f_2;
import rs.lib.util.i_2;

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
	 * Expiration ages in seconds: 3 h = 10800, 8 h = 28800, 80 min = 4800. A PWS station always
	 * uses the 80 min age, even when the presentation-safe age is set.
	 */
	static private final long DEFAULT_EXPIRATION_AGE_SEC = 3 * 60 * 60; // 3 hours
	private final static long PRESENTATION_SAFE_EXPIRATION_AGE_SEC = 8 * 60 * 60; // 8 hours
	private final static long PWS_EXPIRATION_AGE_SEC = 80 * 60; // 80 min

	private static final String LOG_TAG = CurrentWeather.class.getSimpleName();
	private Location myLocation;
	private rs.lib.l.f.c_2 myThreadController;
	private boolean myIsDisposed;
	private WeatherUpdater myAutoUpdater;
	public MomentWeather weather;
	private WeatherLink myWeatherLink;
	public boolean presentationSafeExpirationAge = false;
	private String myMainProviderId;
	private boolean myIsAutoUpdate = false;
	private String myLastResponseProviderId;
	public rs.lib.g.c_2 onChange;
	public rs.lib.g.c_2 onNewTask;
	/**
	 * Forwards a load task only when it targets this location's main id with the "current" request
	 * and the provider the location manager picks for it. Forecast loads and loads for other
	 * locations are ignored.
	 */
	private rs.lib.l.b.b_2 onWeatherLoadTaskLaunch = new rs.lib.l.b.b_2<rs.lib.l.b.a_2>() {
		@Override
		public void onEvent(rs.lib.l.b.a_2 e) {
			t_2.b().d.f();
			if (myIsDisposed) return;
			if (myLocation.getMainId() == null) return;
			final WeatherLoadTask task = (WeatherLoadTask)((rs.lib.l.e.b_2)e).a();
			WeatherRequest request = task.getRequest();
			String locationId = request.getLocationId();
			String rqid = request.getRequestId();
			String providerId = request.getProviderId();
			String mainId = myLocation.getMainInfo().getId();
			boolean match = i_2.a(locationId, mainId) && i_2.a(rqid, "current") && i_2.a(providerId, myLocation.getLocationManager().findProviderId(mainId, "current"));
			if (!match) return;

			rs.lib.l.e.b_2 event = new rs.lib.l.e.b_2(task);
			onNewTask.a(event);
		}
	};

	/**
	 * A cache change for this location's "current" record is re-read from the cache. It does not
	 * trigger a network load.
	 */
	private rs.lib.l.b.b_2 onWeatherChange = new rs.lib.l.b.b_2<rs.lib.l.b.a_2>() {
		@Override
		public void onEvent(rs.lib.l.b.a_2 e) {
			t_2.b().d.f();
			if (myIsDisposed) return;
			if (myLocation.getMainId() == null) return;
			WeatherCache.WeatherChangeEvent event = (WeatherCache.WeatherChangeEvent)e;
			String id = event.locationId;
			boolean match = i_2.a(id, myLocation.getMainInfo().getId()) && i_2.a(event.requestId, "current");
			if (!match) return;
			WeatherRequest request = createRequest();
			updateWeather(request);
		}
	};
	/**
	 * On a provider change, re-read the cache, start a non-forced load, and hand the new request
	 * to the auto updater. The updater is set on the location's thread controller, so the disposed
	 * check runs there.
	 */
	private rs.lib.l.b.b_2 onGlobalProviderChange = new rs.lib.l.b.b_2<rs.lib.l.b.a_2>() {
		@Override
		public void onEvent(rs.lib.l.b.a_2 e) {
			t_2.b().d.f();
			if (myLocation.getMainId() == null) return;
			final WeatherRequest request = createRequest();
			updateWeather(request);
			loadWeather(false);
			myThreadController.a(() -> {
				if (myIsDisposed) return;
				myAutoUpdater.setRequest(request);
			});
		}
	};

	private c_2.b_2 onWeatherUpdateFinish = new c_2.b_2() {
		@Override
		public void onFinish(e_2 e) {
			t_2.b().d.f();
			// Cleared before the success check, so a failed task is not left behind as the current
			// one.
			myWeatherUpdateTask = null;
			final CacheRecordTask task = (CacheRecordTask)e.a();
			if (!task.isSuccess()) return;

			// The record is applied on the location's thread controller. Disposal may happen
			// before this runs, hence the check inside.
			myThreadController.a(new g_2() {
				@Override
				public void run() {
					if (myIsDisposed) return;

					cacheRecordReady(task.currentRecord);
				}
			});
		}
	};
	private CacheRecordTask myWeatherUpdateTask;
	private rs.lib.l.b.b_2 tickExpired = (rs.lib.l.b.b_2<rs.lib.l.b.a_2>) (e) -> setExpired(true);
	private rs.lib.l.g.b_2 myExpirationTimer;
	private boolean myIsExpired = false;
	private JSONObject myDebugJson;

	public CurrentWeather(Location location) {
		myLocation = location;
		myThreadController = location.getThreadController();
		weather = new MomentWeather();
		myExpirationTimer = new rs.lib.l.g.b_2(1000L, 1);
		myExpirationTimer.d().a(tickExpired);
		myWeatherLink = new WeatherLink();
		myAutoUpdater = new WeatherUpdater(location);
		myAutoUpdater.name = "current/" + myLocation.name;
		onChange = new rs.lib.g.c_2<>();
		onNewTask = new rs.lib.g.c_2<>();
		t_2.b().d.b(new e.e.a.a_2<r>() {
			@Override
			public r invoke() {
				WeatherManager.geti().onNewTask.a(onWeatherLoadTaskLaunch);
				WeatherManager.geti().getCache().onWeatherChange.a(onWeatherChange);
				WeatherManager.geti().onProviderChange.a(onGlobalProviderChange);
				return null;
			}
		});

	}

	/**
	 * The disposed flag is set first, so callbacks already queued return early. Cancelling and
	 * unsubscribing happen through the same call the constructor used to subscribe.
	 */
	public void dispose() {
		myThreadController.f();
		myIsDisposed = true;
		myExpirationTimer.h();
		myAutoUpdater.dispose();
		myAutoUpdater = null;

		t_2.b().d.b(() ->{
			if (myWeatherUpdateTask != null) {
				myWeatherUpdateTask.cancel();
				myWeatherUpdateTask = null;
			}
			WeatherManager.geti().onNewTask.c(onWeatherLoadTaskLaunch);
			WeatherManager.geti().getCache().onWeatherChange.c(onWeatherChange);
			WeatherManager.geti().onProviderChange.c(onGlobalProviderChange);
			return null;
		});

	}

	public void locationChange() {
		t_2.b().d.f();
		final WeatherRequest request = createRequest();
		updateWeather(request);

		myLocation.getThreadController().a(new g_2() {
			@Override
			public void run() {
				myAutoUpdater.setRequest(request);
			}
		});

	}

	/**
	 * An existing task for the same location, "current" and provider is returned as is. The force
	 * flags of this call are then not applied to it.
	 */
	public WeatherLoadTask loadWeather(boolean force) {
		t_2.b().d.f();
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
	 * The previous cache task is cancelled only once the new one starts, not when it is created.
	 */
	private void updateWeather (WeatherRequest request) {
		t_2.b().d.f();
		CacheRecordTask oldTask = myWeatherUpdateTask;
		myWeatherUpdateTask = new CacheRecordTask(this, request);
		myWeatherUpdateTask.onFinishCallback = onWeatherUpdateFinish;
		myWeatherUpdateTask.onStartSignal.b(new rs.lib.l.b.b_2<rs.lib.l.b.a_2>() {
			@Override
			public void onEvent(rs.lib.l.b.a_2 e) {
				t_2.b().d.f();
				c_2 task = ((e_2)e).a();
				myLocation.weather.weatherUpdateStart(task);
				if (oldTask == null || !oldTask.isRunning()) return;
				oldTask.cancel();
			}
		});
		myWeatherUpdateTask.start();

	}

	public WeatherRequest createRequest () {
		t_2.b().d.f();
		String locationId = myLocation.getMainId();
		LocationManager locationManager = myLocation.getLocationManager();
		WeatherRequest request = locationManager.createWeatherRequest(locationId, "current", myMainProviderId);
		request.clientItem = myLocation.clientItem;
		return request;
	}

	public void setMainProviderId(String value) {
		t_2.b().d.f();
		if (i_2.a(myMainProviderId, value)) return;

		myMainProviderId = value;
		WeatherRequest request = createRequest();
		updateWeather(request);
		myAutoUpdater.setRequest(request);
	}

	/**
	 * A null record clears the weather but leaves the expiry state and timer untouched. onChange
	 * fires in both cases.
	 */
	private void cacheRecordReady (CurrentWeatherRecord record) {
		myThreadController.f();

		if (record == null) {
			weather.clear();
		}
		else {
			myLastResponseProviderId = record.weather.providerId;
			weather.setContent(record.weather);
			r_2 e = record.getError();
			if (e != null)
			{
				weather.setError(e);
			}
			weather.apply();

			myWeatherLink = record.weather.link;
			updateExpired();
		}

		rs.lib.g.a_2 event = new rs.lib.g.a_2(rs.lib.l.b.a_2.Companion.b(), new Object());
		onChange.a(event);
	}

	/**
	 * Starts from "not expired" with the timer stopped. Every early return keeps that state.
	 */
	private void updateExpired() {
		myThreadController.f();
		setExpired(false);
		myExpirationTimer.h();
		long updateTime = weather.updateTime.value;

		// An update time that passes this check never expires.
		if (f_2.w(updateTime)) {
			return;
		}

		long timePassed = (long)((f_2.a() - updateTime) / 1000.0f);
		// An update time in the future gives a negative age. The weather then stays unexpired with
		// no timer.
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
		// Worked example: updated 1 h ago gives 3600 s passed. With the 10800 s default, 7200 s
		// remain, and the timer gets 7200 * 1000 + 1000 = 7201000 ms. The extra second makes the
		// tick land after the age has passed.
		timePassed = expirationAge - timePassed;
		if (timePassed < 0.0f) {
			setExpired(true);
			return;
		}
		myExpirationTimer.a(timePassed * 1000 + 1000);
		myExpirationTimer.a(1);
		myExpirationTimer.g();
	}

	/**
	 * onChange fires only when the value actually changes.
	 */
	public void setExpired(boolean value) {
		myThreadController.f();
		if (myIsExpired == value) return;
		myIsExpired = value;

		rs.lib.g.a_2 event = new rs.lib.g.a_2(rs.lib.l.b.a_2.Companion.b(), new Object());
		onChange.a(event);
	}

	public boolean isExpired() {
		myThreadController.f();

		return myIsExpired;
	}

	/**
	 * The auto updater is null after dispose, so only the flag is kept then.
	 */
	public void setAutoUpdate(boolean value) {
		myThreadController.f();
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
	 * Marks the whole location delta as changed, so listeners refresh.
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
	 * One-shot read of the cached "current" record. On success, currentRecord holds a clone or
	 * stays null.
	 */
	private static class CacheRecordTask extends c_2 {
		final private CurrentWeather myHost;
		private WeatherRequest myRequest;
		private String myResolvedId;
		private String myClientItem;
		private boolean myIsGeoLocation;
		private JSONObject myDebugJson;
		private LocationManager myLocationManager;
		public CurrentWeatherRecord currentRecord = null;

		/**
		 * Location id, client item and geo flag are captured at creation. Later location changes
		 * do not affect a running task.
		 */
		CacheRecordTask(CurrentWeather host, WeatherRequest request) {
			t_2.b().d.f();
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
			t_2.b().d.f();
			if (rs.lib.b_2.C) rs.lib.b_2.a("CurrentWeather.mainStart(), resolvedId=" + myResolvedId);

			// A geo location has no fixed record, so the best transient "current" record is
			// searched instead of reading the cache by request.
			if (myIsGeoLocation) {
				myLocationManager.findBestTransientWeatherRecord(true, "current", new OnRecordReady());

				return;
			}

			WeatherManager.geti().getCache().asyncRequestRecord(myRequest, new OnRecordReady());
		}

		private class OnRecordReady implements WeatherCacheRecord.Callback {
			@Override
			public void run(WeatherCacheRecord record) {
				t_2.b().d.f();
				if (rs.lib.b_2.C) rs.lib.b_2.a( "CurrentWeather.mainStart.callback(), locationResolvedId="
						+ myResolvedId + ", citem=" + myClientItem + ", record.expired=" + ((record != null) ? record.isExpired() : "null"));

				mainRecordReady(record);
			}
		}

		private void mainRecordReady (WeatherCacheRecord cacheRecord) {
			t_2.b().d.f();
			CurrentWeatherRecord record = null;
			if (myDebugJson != null) {
				cacheRecord = record = new CurrentWeatherRecord("debug", "debug", "debug");
				record.readWeatherJson(myDebugJson);
			}
			if (cacheRecord != null) {
				// A record of the wrong type is reported and the task finishes without a record.
				// The host then clears its weather.
				if (!(cacheRecord instanceof CurrentWeatherRecord)) {
					com.crashlytics.android.a_2.a("record", cacheRecord.toString());
					com.crashlytics.android.a_2.a(new n("record is not CurrentWeatherRecord"));
					done();
					return;
				}
				// Cloned so later cache changes do not alter the record handed to the host.
				currentRecord = (CurrentWeatherRecord) cacheRecord.clone();
			}
			else {
				com.crashlytics.android.a_2.a(new RuntimeException("current record is null unexpectedly"));
			}
			if (isCancelled()) return;
			if (myHost.myIsDisposed) return;
			// errorFinish makes the host's finish callback see a failure, so nothing is applied.
			if (myHost.myLocation.isDisposed()) {
				errorFinish(new r_2("error", rs.lib.k.a_2.a("Error")));
				return;
			}
			done();
		}
	}

}
