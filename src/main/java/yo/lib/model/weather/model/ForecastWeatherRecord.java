/*
 * Turns a forecast record's JSON into a list of WeatherInterval objects, chained by setNext in
 * array order, along with the update time, the finish time and the provider link.
 */
package yo.lib.model.weather.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.model.part.WeatherLink;

/**
 * A forecast ("forecast", or "nowcasting" in 15 minute steps): "updateTime", "finish" (the end of
 * the forecast, ISO GMT), "link" and "intervals" ({"start", "end", "weather"}).
 */
public class ForecastWeatherRecord extends WeatherCacheRecord {
    public List<WeatherInterval> intervals = new ArrayList<>();
    public WeatherLink link = new WeatherLink();
    public long finish;
    private long myUpdateTime;
    private boolean myIsWeatherLoaded;

    public ForecastWeatherRecord(String locationId, String requestId, String providerId) {
        super(locationId, requestId, providerId);
    }

    @Override
    protected void doReadWeatherJson(JSONObject json) {
        // A missing time becomes 0 through MomentWeather.parseTime, and a malformed one throws
        // from Instant.parse.
        myUpdateTime = MomentWeather.parseTime(json.optString("updateTime", null));
        finish = MomentWeather.parseTime(json.optString("finish", null));
        JSONObject linkJson = json.optJSONObject("link");
        if (linkJson != null) link.readJson(linkJson);
        JSONArray array = json.optJSONArray("intervals");
        // Loaded means the array was present, even if it is empty; without the array, the
        // intervals list is left as it was.
        myIsWeatherLoaded = array != null;
        if (array == null) return;
        WeatherInterval previous = null;
        for (int i = 0; i < array.length(); i++) {
            // Each interval gets the request id and the record's update time, which is read above
            // before this loop.
            WeatherInterval interval = new WeatherInterval(array.optJSONObject(i), getRequestId(), myUpdateTime);
            // Links each interval to the one after it, so the last interval gets no next.
            if (previous != null) previous.setNext(interval);
            intervals.add(interval);
            previous = interval;
        }
    }

    public boolean isWeatherLoaded() {
        return myIsWeatherLoaded;
    }

    public long getUpdateTime() {
        return myUpdateTime;
    }
}
