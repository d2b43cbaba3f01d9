/*
 * Keeps weather records in memory under one string key built from the location, request and
 * provider ids. Each store is announced on onWeatherChange with its location and request.
 * findRecord looks up at once, while asyncRequestRecord runs the same lookup in a main-thread
 * post, so its callback sees whatever the cache holds when the post runs.
 */
package yo.lib.model.weather.cache;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

import rs.lib.Platform;
import rs.lib.g.Signal;
import rs.lib.l.b.Event;
import yo.lib.model.weather.WeatherRequest;

/**
 * The weather records held in memory, by location, request and provider.
 */
public class WeatherCache {
    public static class WeatherChangeEvent extends Event {
        public final String locationId;
        public final String requestId;

        public WeatherChangeEvent(String locationId, String requestId) {
            super(Event.CHANGE);
            this.locationId = locationId;
            this.requestId = requestId;
        }
    }

    public final Signal<Event> onWeatherChange = new Signal<>();
    private final Map<String, WeatherCacheRecord> myRecords = new HashMap<>();

    /**
     * A null id becomes "null" in the key through string concatenation.
     */
    private static String key(String locationId, String requestId, String providerId) {
        return locationId + "/" + requestId + "/" + providerId;
    }

    public WeatherCacheRecord findRecord(WeatherRequest request) {
        return myRecords.get(key(request.getLocationId(), request.getRequestId(), request.getProviderId()));
    }

    /**
     * Answers later, on the main thread, with the record held then, or null.
     */
    public void asyncRequestRecord(WeatherRequest request, WeatherCacheRecord.Callback callback) {
        Platform.getInstance().mainThreadController.post(() -> {
            callback.run(findRecord(request));
            return Unit.INSTANCE;
        });
    }

    public void putRecord(String providerId, WeatherCacheRecord record) {
        // The key takes the provider from the argument rather than record.providerId, which
        // readWeatherJson may have replaced with the server's "provider". WeatherLoadTask passes
        // the request's provider, so findRecord for that same request finds the record.
        myRecords.put(key(record.getLocationId(), record.getRequestId(), providerId), record);
        onWeatherChange.dispatch(new WeatherChangeEvent(record.getLocationId(), record.getRequestId()));
    }
}
