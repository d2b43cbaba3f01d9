package yo.lib.model.weather;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Platform;
import rs.lib.g.Signal;
import rs.lib.l.b.Event;
import rs.lib.l.e.TaskEvent;
import rs.lib.util.ObjectUtil;
import yo.host.model.options.PreferenceStore;
import yo.lib.model.weather.cache.WeatherCache;

/**
 * The weather service of the app: its cache, its running loads and its settings. The provider of
 * each request is the setting
 * "provider_" + request id ("foreca" when unset), whose changes onProviderChange announces.
 */
public class WeatherManager {
    private static final String DEFAULT_PROVIDER_ID = "foreca";
    private static WeatherManager ourInstance;

    public final Signal<Event> onNewTask = new Signal<>();
    public final Signal<Event> onProviderChange = new Signal<>();
    private final WeatherCache myCache = new WeatherCache();
    private final List<WeatherLoadTask> myTasks = new ArrayList<>();
    // Held here, since SharedPreferences keeps its listeners only weakly
    private final SharedPreferences.OnSharedPreferenceChangeListener onPreferenceChange = (preferences, key) -> {
        if (key != null && key.startsWith("provider_")) {
            onProviderChange.dispatch(null);
        }
    };

    private WeatherManager() {
        PreferenceManager.getDefaultSharedPreferences(Platform.getInstance().getContext()).registerOnSharedPreferenceChangeListener(onPreferenceChange);
    }

    public static WeatherManager geti() {
        if (ourInstance == null) {
            ourInstance = new WeatherManager();
        }
        return ourInstance;
    }

    public WeatherCache getCache() {
        return myCache;
    }

    public String getProviderId(String requestId) {
        return PreferenceStore.getString("provider_" + requestId, DEFAULT_PROVIDER_ID);
    }

    /**
     * Registers a load that starts and announces it on onNewTask.
     */
    void taskStarted(WeatherLoadTask task) {
        myTasks.add(task);
        task.onFinishSignal.add(e -> myTasks.remove(task));
        onNewTask.dispatch(new TaskEvent(task));
    }

    /**
     * The running load of this location, request and provider, or null.
     */
    public WeatherLoadTask findWeatherTask(String locationId, String requestId, String providerId) {
        for (WeatherLoadTask task : myTasks) {
            WeatherRequest request = task.getRequest();
            if (ObjectUtil.equal(request.getLocationId(), locationId) && ObjectUtil.equal(request.getRequestId(), requestId) && ObjectUtil.equal(request.getProviderId(), providerId)) {
                return task;
            }
        }
        return null;
    }
}
