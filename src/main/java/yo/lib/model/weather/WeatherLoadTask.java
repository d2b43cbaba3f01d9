package yo.lib.model.weather;

import org.json.JSONException;
import org.json.JSONObject;

import yo.lib.model.ServerTask;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;

/**
 * Downloads the record of its request from the weather server
 * (server_url + "weather?location=&request=&provider=") and stores it in the cache. Unless local
 * cache is ignored, a record that hasn't expired is kept and nothing is downloaded. A failed
 * download ends the task with an error and leaves the cache as it was.
 */
public class WeatherLoadTask extends ServerTask {
    private final WeatherRequest myRequest;

    public WeatherLoadTask(WeatherRequest request) {
        myRequest = request;
    }

    public WeatherRequest getRequest() {
        return myRequest;
    }

    @Override
    protected void doStart() {
        WeatherManager manager = WeatherManager.geti();
        manager.taskStarted(this);
        WeatherCacheRecord cached = manager.getCache().findRecord(myRequest);
        if (!myRequest.ignoreLocalCache && cached != null && !cached.isExpired()) {
            done();
            return;
        }
        download("weather?location=" + encode(myRequest.getLocationId()) + "&request=" + encode(myRequest.getRequestId())
                + "&provider=" + encode(myRequest.getProviderId()));
    }

    @Override
    protected void onLoad(String text) throws JSONException {
        WeatherCache cache = WeatherManager.geti().getCache();
        WeatherCacheRecord record = WeatherCacheRecord.create(myRequest.getLocationId(), myRequest.getRequestId(), myRequest.getProviderId());
        record.readWeatherJson(new JSONObject(text));
        cache.putRecord(myRequest.getProviderId(), record);
    }

    @Override
    public String toString() {
        return "WeatherLoadTask " + myRequest;
    }
}
