package yo.lib.model.weather.model;

import java.time.Instant;

import org.json.JSONObject;

import rs.lib.ServiceError;
import yo.lib.model.weather.model.part.SmartVisibility;
import yo.lib.model.weather.model.part.WeatherLink;
import yo.lib.model.yodata.YoDate;
import yo.lib.model.yodata.YoNumber;

/**
 * The weather at one moment: read from a record's JSON ("temperature" in degrees Celsius,
 * "visibility" in metres, "updateTime" as ISO GMT, "provider", "link"), or shown in place of
 * another (originalWeather).
 */
public class MomentWeather {
    public final YoNumber temperature = new YoNumber();
    public final SmartVisibility visibility = new SmartVisibility();
    public final YoDate updateTime = new YoDate();
    public String providerId;
    public WeatherLink link = new WeatherLink();
    public boolean have;
    public ServiceError error;
    public boolean expired;
    public MomentWeather originalWeather;
    /**
     * The request the weather comes from, "current" or "forecast".
     */
    public String source;

    public void readJson(JSONObject json) {
        temperature.value = (float) json.optDouble("temperature", Float.NaN);
        visibility.raw.value = (float) json.optDouble("visibility", Float.NaN);
        updateTime.value = parseTime(json.optString("updateTime", null));
        providerId = json.optString("provider", null);
        JSONObject linkJson = json.optJSONObject("link");
        if (linkJson != null) link.readJson(linkJson);
        apply();
    }

    public static long parseTime(String iso) {
        return iso == null ? 0 : Instant.parse(iso).toEpochMilli();
    }

    public void clear() {
        setContent(new MomentWeather());
    }

    public void setContent(MomentWeather other) {
        temperature.value = other.temperature.value;
        visibility.set(other.visibility);
        updateTime.value = other.updateTime.value;
        providerId = other.providerId;
        link = other.link;
        have = other.have;
        error = other.error;
        expired = other.expired;
        originalWeather = other.originalWeather;
        source = other.source;
    }

    public void setError(ServiceError e) {
        error = e;
    }

    public ServiceError getError() {
        return error;
    }

    public String getSource() {
        return source;
    }

    /**
     * Called once the content is set: the weather is had when it tells a temperature.
     */
    public void apply() {
        have = temperature.isProvided();
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isSubstituted() {
        return originalWeather != null;
    }

    @Override
    public String toString() {
        return "temperature=" + temperature + ", visibility=" + visibility.raw + ", updateTime=" + updateTime.value + ", provider=" + providerId + (error != null ? ", error=" + error : "");
    }
}
