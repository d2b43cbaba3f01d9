/*
 * Holds one forecast interval, built from server JSON or copied from another, and linked to the
 * next one through setNext() to form a chain. toString() prints the interval together with its
 * successor.
 */
package yo.lib.model.location.weather;

import org.json.JSONObject;

import rs.lib.time.TimeUtil;
import yo.lib.model.weather.model.MomentWeather;

/**
 * The weather of a forecast from start to end (GMT ms), and the interval that follows it.
 */
public class WeatherInterval {
    private long myStart;
    private long myEnd;
    private final MomentWeather myWeather = new MomentWeather();
    private WeatherInterval myNext;
    public String requestId;
    public long updateTime;

    public WeatherInterval(JSONObject json, String requestId, long updateTime) {
        myStart = MomentWeather.parseTime(json.optString("start", null));
        myEnd = MomentWeather.parseTime(json.optString("end", null));
        myWeather.readJson(json.optJSONObject("weather"));
        // Marks the weather as coming from a forecast, overriding whatever the JSON set.
        myWeather.source = "forecast";
        this.requestId = requestId;
        this.updateTime = updateTime;
    }

    public WeatherInterval(WeatherInterval other) {
        myStart = other.myStart;
        myEnd = other.myEnd;
        // The weather is copied through setContent(), but the next interval is the same object, so
        // the copy points into the original chain.
        myWeather.setContent(other.myWeather);
        myNext = other.myNext;
        requestId = other.requestId;
        updateTime = other.updateTime;
    }

    public long getStart() {
        return myStart;
    }

    /**
     * Only the start can change after construction, and the end stays as parsed.
     */
    public void setStart(long value) {
        myStart = value;
    }

    public long getEnd() {
        return myEnd;
    }

    public MomentWeather getWeather() {
        return myWeather;
    }

    public WeatherInterval getNext() {
        return myNext;
    }

    public void setNext(WeatherInterval value) {
        myNext = value;
    }

    public String toStringShallow() {
        return TimeUtil.formatIso(myStart) + " - " + TimeUtil.formatIso(myEnd) + ", " + requestId + ", " + myWeather;
    }

    @Override
    public String toString() {
        // Prints only one step of the chain, so a long chain is never printed in full.
        return toStringShallow() + (myNext != null ? "\nnext: " + myNext.toStringShallow() : "");
    }
}
