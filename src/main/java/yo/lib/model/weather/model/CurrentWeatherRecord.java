/*
 * Reads the "weather" object of a "current" record into one MomentWeather and marks its source as
 * "current".
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import yo.lib.model.weather.cache.WeatherCacheRecord;

/**
 * The current weather, under "weather".
 */
public class CurrentWeatherRecord extends WeatherCacheRecord {
    public final MomentWeather weather = new MomentWeather();

    public CurrentWeatherRecord(String locationId, String requestId, String providerId) {
        super(locationId, requestId, providerId);
    }

    @Override
    protected void doReadWeatherJson(JSONObject json) {
        JSONObject weatherJson = json.optJSONObject("weather");
        if (weatherJson != null) {
            weather.readJson(weatherJson);
        }
        // The source is set even when "weather" is absent, so the moment still has its source
        // while its temperature stays NaN.
        weather.source = "current";
    }
}
