/*
 * Combines the current and forecast weather for one location. Change signals from either part set
 * a flag in a pending LocationWeatherDelta, and apply dispatches that delta through onChange and
 * then clears it. Load tasks from both parts are collected into one shared parent task, whose
 * start is announced on onNewTask; once the parent finishes it is dropped, so the next load builds
 * a new one. Cache reads from the current part are added to a separate watcher task named
 * "WeatherReady".
 */
package yo.lib.model.location.weather;

import kotlin.Unit;

import rs.lib.g.Signal;
import rs.lib.l.b.Event;
import rs.lib.Log;
import rs.lib.Platform;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDelta;

public class LocationWeather {
	public Location location;
	public CurrentWeather current;
	public ForecastWeather forecast;
	public Signal onChange;
	public Signal onNewTask;
	private rs.lib.l.b.EventListener onCurrentTaskLaunch = (rs.lib.l.b.EventListener<Event>) (e) -> {
		handleWeatherLoadTaskLaunch(((rs.lib.l.e.TaskEvent)e).getTask());
	};
	/**
	 * Each change from a part marks that part and is applied at once, so every change produces its
	 * own onChange event.
	 */
	private rs.lib.l.b.EventListener onCurrentChange = (rs.lib.l.b.EventListener<Event>) (e) -> {
		requestDelta().current = true;
		apply();
	};
	private rs.lib.l.b.EventListener onForecastTaskLaunch = (rs.lib.l.b.EventListener<Event>) (e) -> {
		handleWeatherLoadTaskLaunch(((rs.lib.l.e.TaskEvent)e).getTask());
	};
	private rs.lib.l.b.EventListener onForecastChange = (rs.lib.l.b.EventListener<Event>) (e) -> {
		requestDelta().forecast = true;
		apply();
	};
	private rs.lib.l.e.Task myWeatherTask = null;
	private LocationWeatherDelta myDelta = null;

	public LocationWeather(Location location) {
		this.location = location;
		current = new CurrentWeather(location);
		current.onNewTask.add(onCurrentTaskLaunch);
		current.onChange.add(onCurrentChange);
		forecast = new ForecastWeather(location);
		forecast.onNewTask.add(onForecastTaskLaunch);
		forecast.onChange.add(onForecastChange);
		onChange = new Signal<>();
		onNewTask = new Signal<>();

		myWeatherUpdateWatcher = new rs.lib.l.e.Task();
		myWeatherUpdateWatcher.setName("WeatherReady");
		myWeatherUpdateWatcher.setWatcher(true);
	}

	/**
	 * The parent load task is cancelled later on the main thread, and handleWeatherLoadTaskLaunch
	 * ignores any task that arrives once location is null.
	 */
	public void dispose() {
		current.onNewTask.remove(onCurrentTaskLaunch);
		current.onChange.remove(onCurrentChange);
		current.dispose();
		current = null;

		forecast.onNewTask.remove(onForecastTaskLaunch);
		forecast.onChange.remove(onForecastChange);
		forecast.dispose();
		forecast = null;

		location = null;

		Platform.getInstance().mainThreadController.post(new kotlin.jvm.functions.Function0<Unit>() {
			@Override
			public Unit invoke() {
				if (myWeatherTask != null && myWeatherTask.isRunning()) {
					myWeatherTask.cancel();
				}
				return null;
			}
		});

	}

	public void locationSelected() {
		Platform.getInstance().mainThreadController.checkThread();
		current.locationChange();
		forecast.locationChange();
	}

	public void locationInfoChange(LocationInfoDelta delta) {
		Platform.getInstance().mainThreadController.checkThread();
		// Changes that only touch the landscape are ignored; any change with all set, or without
		// landscape, reloads both parts.
		if (!delta.all && delta.landscape) return;

		current.locationChange();
		forecast.locationChange();
	}

	private rs.lib.l.e.Task myWeatherUpdateWatcher;
	/**
	 * Called by CurrentWeather each time one of its cache reads starts.
	 */
	void weatherUpdateStart(rs.lib.l.e.TaskItem task) {
		Platform.getInstance().mainThreadController.checkThread();
		myWeatherUpdateWatcher.add(task);
	}

	/**
	 * A new parent is created on demand. A task that arrives while the parent is finished is
	 * dropped, and one that arrives while it is running is only added to it. The first task hooks
	 * the start and finish listeners and starts the parent; the finish listener removes both
	 * listeners and resets the field.
	 */
	private void handleWeatherLoadTaskLaunch(rs.lib.l.e.TaskItem task) {
		Platform.getInstance().mainThreadController.checkThread();
		Log.debug("LocationWeather.handleWeatherLoadTaskLaunch(), task=" + task);

		if (location == null) return;

		if (myWeatherTask == null) {
			myWeatherTask = new rs.lib.l.e.Task();
			myWeatherTask.setLabel("Location Weather load");
			myWeatherTask.setName(myWeatherTask.getLabel());
		}

		if (myWeatherTask.isFinished()) return;

		myWeatherTask.add(task, true, null);
		if (myWeatherTask.isRunning()) return;

		final rs.lib.l.b.EventListener onStart = new rs.lib.l.b.EventListener<Event>() {
			@Override
			public void onEvent(Event e) {
				rs.lib.l.e.TaskEvent event = new rs.lib.l.e.TaskEvent(myWeatherTask);
				onNewTask.dispatch(event);
			}
		};

		final rs.lib.l.b.EventListener finishListener = new rs.lib.l.b.EventListener<Event>() {
			@Override
			public void onEvent(Event e) {
				myWeatherTask.onStartSignal.remove(onStart);
				myWeatherTask.onFinishSignal.remove(this);
				myWeatherTask = null;
			}
		};
		myWeatherTask.onStartSignal.add(onStart);
		myWeatherTask.onFinishSignal.add(finishListener);
		myWeatherTask.start();

	}

	public void loadWeather (boolean force) {
		Platform.getInstance().mainThreadController.checkThread();
		current.loadWeather(force);
		forecast.loadWeather(force);
	}

	/**
	 * The delta is created lazily on the location thread. Callers set its flags and then call
	 * apply.
	 */
	public LocationWeatherDelta requestDelta() {
		location.getThreadController().checkThread();
		if (myDelta == null) {
			myDelta = new LocationWeatherDelta();
		}
		return myDelta;
	}
	
	public void apply() {
		location.getThreadController().checkThread();
		if (myDelta == null) return;
		// myDelta is cleared before dispatching, so a listener that calls requestDelta gets a
		// fresh delta instead of the one being sent.
		rs.lib.g.ValueEvent event = new rs.lib.g.ValueEvent(Event.CHANGE, myDelta);
		myDelta = null;
		onChange.dispatch(event);
	}

	public LocationWeatherDelta getDelta() {
		location.getThreadController().checkThread();
		return myDelta;
	}

	public rs.lib.l.e.Task getWeatherTask() {
		Platform.getInstance().mainThreadController.checkThread();
		return myWeatherTask;
	}

}
