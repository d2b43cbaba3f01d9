/*
 * Reloads one request on a repeating timer. Each tick hops to the main thread. It does nothing
 * when no request is set or when a load with the same location, request and provider is already
 * running. Otherwise it starts a WeatherLoadTask that bypasses the local cache. setEnabled starts
 * and stops the timer, and dispose releases it.
 */
package yo.lib.model.weather;

import kotlin.Unit;

import rs.lib.Platform;
import rs.lib.l.g.DelayTimer;
import yo.lib.model.location.Location;

/**
 * While enabled, loads its request again every RELOAD_INTERVAL_MS, unless a load of it runs.
 */
public class WeatherUpdater {
    /**
     * 20 * 60 * 1000 = 1,200,000 ms, the same span as WeatherCacheRecord.EXPIRATION_AGE_MS.
     */
    public static final long RELOAD_INTERVAL_MS = 20 * 60 * 1000;
    public String name;
    private final DelayTimer myTimer = new DelayTimer(RELOAD_INTERVAL_MS, 0);
    private WeatherRequest myRequest;

    public WeatherUpdater(Location location) {
        myTimer.getOnTick().add(e -> Platform.getInstance().mainThreadController.execute(() -> {
            reload();
            return Unit.INSTANCE;
        }));
    }

    public void setRequest(WeatherRequest request) {
        myRequest = request;
    }

    public void setEnabled(boolean value) {
        if (value) {
            myTimer.start();
        } else {
            myTimer.stop();
        }
    }

    public void dispose() {
        myTimer.dispose();
    }

    private void reload() {
        WeatherRequest request = myRequest;
        if (request == null) return;
        if (WeatherManager.geti().findWeatherTask(request.getLocationId(), request.getRequestId(), request.getProviderId()) != null) return;
        // A fresh request is built, so ignoreLocalCache is set only for this reload and the stored
        // request stays as the caller set it; clientItem is carried over.
        WeatherRequest reload = new WeatherRequest(request.getLocationId(), request.getRequestId(), request.getProviderId());
        reload.ignoreLocalCache = true;
        reload.clientItem = request.clientItem;
        new WeatherLoadTask(reload).start();
    }
}
