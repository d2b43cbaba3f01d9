package yo.lib.model.weather.model.part;

import org.json.JSONObject;

/**
 * The weather provider's page for the weather shown.
 */
public class WeatherLink {
    public String url;
    public String text;

    public void readJson(JSONObject json) {
        url = json.optString("url", null);
        text = json.optString("text", null);
    }
}
