package yo.lib.model.weather.cache;

import org.json.JSONObject;

import rs.lib.ServiceError;
import yo.lib.model.weather.model.CurrentWeatherRecord;
import yo.lib.model.weather.model.ForecastWeatherRecord;

/**
 * A weather record of one location, request and provider, read from the weather server's JSON:
 * "provider", the request's weather, and "error" ({"id", "message"}) when the server reports one.
 */
public abstract class WeatherCacheRecord {
    public interface Callback {
        void run(WeatherCacheRecord record);
    }

    /**
     * A record older than this is loaded again unless local cache is ignored anyway.
     */
    public static final long EXPIRATION_AGE_MS = 20 * 60 * 1000;

    private final String myLocationId;
    private final String myRequestId;
    public String providerId;
    private ServiceError myError;
    private JSONObject myJson;
    private long myDownloadTime = System.currentTimeMillis();

    public WeatherCacheRecord(String locationId, String requestId, String providerId) {
        myLocationId = locationId;
        myRequestId = requestId;
        this.providerId = providerId;
    }

    public static WeatherCacheRecord create(String locationId, String requestId, String providerId) {
        if ("current".equals(requestId)) {
            return new CurrentWeatherRecord(locationId, requestId, providerId);
        }
        return new ForecastWeatherRecord(locationId, requestId, providerId);
    }

    public void readWeatherJson(JSONObject json) {
        myJson = json;
        providerId = json.optString("provider", providerId);
        JSONObject error = json.optJSONObject("error");
        myError = error == null ? null : new ServiceError(error.optString("id"), error.optString("message", null));
        doReadWeatherJson(json);
    }

    protected abstract void doReadWeatherJson(JSONObject json);

    /**
     * A copy that later changes of this record don't reach.
     */
    @Override
    public WeatherCacheRecord clone() {
        WeatherCacheRecord record = create(myLocationId, myRequestId, providerId);
        record.readWeatherJson(myJson);
        record.myDownloadTime = myDownloadTime;
        return record;
    }

    public static WeatherCacheRecord clone(WeatherCacheRecord record) {
        return record.clone();
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - myDownloadTime >= EXPIRATION_AGE_MS;
    }

    public String getLocationId() {
        return myLocationId;
    }

    public String getRequestId() {
        return myRequestId;
    }

    public ServiceError getError() {
        return myError;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + myLocationId + "/" + myRequestId + "/" + providerId;
    }
}
