package yo.lib.model.location.weather;

import e.r;

import rs.lib.g.b_2;
import rs.lib.g.c_2;
import rs.lib.l.b.a_2;
import rs.lib.l.f_2;
import rs.lib.t_2;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDelta;

/**
 * Aggregates current and forecast weather for one location. Their changes are batched into one
 * LocationWeatherDelta per apply().
 */
public class LocationWeather extends b_2 {
	public Location location;
	public CurrentWeather current;
	public ForecastWeather forecast;
	public c_2 onChange;
	public c_2 onNewTask;
	private rs.lib.l.b.b_2 onCurrentTaskLaunch = (rs.lib.l.b.b_2<a_2>) (e) -> {
		handleWeatherLoadTaskLaunch(((rs.lib.l.e.b_2)e).a());
	};
	/**
	 * Each change sets its flag in the pending delta and publishes it at once.
	 */
	private rs.lib.l.b.b_2 onCurrentChange = (rs.lib.l.b.b_2<a_2>) (e) -> {
		requestDelta().current = true;
		apply();
	};
	private rs.lib.l.b.b_2 onForecastTaskLaunch = (rs.lib.l.b.b_2<a_2>) (e) -> {
		handleWeatherLoadTaskLaunch(((rs.lib.l.e.b_2)e).a());
	};
	private rs.lib.l.b.b_2 onForecastChange = (rs.lib.l.b.b_2<a_2>) (e) -> {
		requestDelta().forecast = true;
		apply();
	};
	private rs.lib.l.e.a_2 myWeatherTask = null;
	private LocationWeatherDelta myDelta = null;

	public LocationWeather(Location location) {
		this.location = location;
		current = new CurrentWeather(location);
		current.onNewTask.a(onCurrentTaskLaunch);
		current.onChange.a(onCurrentChange);
		forecast = new ForecastWeather(location);
		forecast.onNewTask.a(onForecastTaskLaunch);
		forecast.onChange.a(onForecastChange);
		onChange = new c_2<>();
		onNewTask = new c_2<>();

		myWeatherUpdateWatcher = new rs.lib.l.e.a_2();
		myWeatherUpdateWatcher.setName("WeatherReady");
		myWeatherUpdateWatcher.setWatcher(true);
	}

	/**
	 * Listeners are detached before disposing the parts. A null location makes later task launches
	 * a no-op.
	 */
	public void dispose() {
		current.onNewTask.c(onCurrentTaskLaunch);
		current.onChange.c(onCurrentChange);
		current.dispose();
		current = null;

		forecast.onNewTask.c(onForecastTaskLaunch);
		forecast.onChange.c(onForecastChange);
		forecast.dispose();
		forecast = null;

		location = null;

		t_2.b().d.b(new e.e.a.a_2<r>() {
			@Override
			public r invoke() {
				if (myWeatherTask != null && myWeatherTask.isRunning()) {
					myWeatherTask.cancel();
				}
				return null;
			}
		});

	}

	public void locationSelected() {
		t_2.b().d.f();
		current.locationChange();
		forecast.locationChange();
	}

	public void locationInfoChange(LocationInfoDelta delta) {
		t_2.b().d.f();
		// A landscape-only change does not need a weather refresh unless the delta marks
		// everything.
		if (!delta.all && delta.landscape) return;

		current.locationChange();
		forecast.locationChange();
	}

	private rs.lib.l.e.a_2 myWeatherUpdateWatcher;
	/**
	 * Collects the cache update tasks started by the current weather.
	 */
	void weatherUpdateStart(rs.lib.l.e.c_2 task) {
		t_2.b().d.f();
		myWeatherUpdateWatcher.add(task);
	}

	/**
	 * All load tasks launched while one aggregate task is alive are added to it. onNewTask fires
	 * once, when the aggregate starts.
	 */
	private void handleWeatherLoadTaskLaunch(rs.lib.l.e.c_2 task) {
		t_2.b().d.f();
		f_2.a("LocationWeather.handleWeatherLoadTaskLaunch(), task=" + task);

		if (location == null) return;

		if (myWeatherTask == null) {
			myWeatherTask = new rs.lib.l.e.a_2();
			myWeatherTask.setLabel("Location Weather load");
			myWeatherTask.setName(myWeatherTask.getLabel());
		}

		// Finished but not yet cleared by its finish listener: this launch is dropped.
		if (myWeatherTask.isFinished()) return;

		myWeatherTask.add(task, true, null);
		// Already running: the task is just added, and the listeners are not attached twice.
		if (myWeatherTask.isRunning()) return;

		final rs.lib.l.b.b_2 onStart = new rs.lib.l.b.b_2<a_2>() {
			@Override
			public void onEvent(a_2 e) {
				rs.lib.l.e.b_2 event = new rs.lib.l.e.b_2(myWeatherTask);
				onNewTask.a(event);
			}
		};

		// Clears the aggregate on finish, so the next launch creates a fresh one.
		final rs.lib.l.b.b_2 finishListener = new rs.lib.l.b.b_2<a_2>() {
			@Override
			public void onEvent(a_2 e) {
				myWeatherTask.onStartSignal.c(onStart);
				myWeatherTask.onFinishSignal.c(this);
				myWeatherTask = null;
			}
		};
		myWeatherTask.onStartSignal.b(onStart);
		myWeatherTask.onFinishSignal.b(finishListener);
		myWeatherTask.start();

	}

	public void loadWeather (boolean force) {
		t_2.b().d.f();
		current.loadWeather(force);
		forecast.loadWeather(force);
	}

	/**
	 * Created lazily, so flags from several changes accumulate until apply().
	 */
	public LocationWeatherDelta requestDelta() {
		location.getThreadController().f();
		if (myDelta == null) {
			myDelta = new LocationWeatherDelta();
		}
		return myDelta;
	}
	
	/**
	 * Sends the pending delta and resets it. Nothing is sent when no change is pending.
	 */
	public void apply() {
		location.getThreadController().f();
		if (myDelta == null) return;
		rs.lib.g.a_2 event = new rs.lib.g.a_2(a_2.Companion.b(), myDelta);
		myDelta = null;
		onChange.a(event);
	}

	public LocationWeatherDelta getDelta() {
		location.getThreadController().f();
		return myDelta;
	}

	public rs.lib.l.e.a_2 getWeatherTask() {
		t_2.b().d.f();
		return myWeatherTask;
	}

}
