package yo.lib.model.weather;

import java.util.Locale;

/**
 * Weather values as the app shows them.
 */
public class WeatherUtil {
    /**
     * The temperature (degrees Celsius): rounded to a whole degree or with one decimal, and with
     * the degree sign or without, for example "-3°" or "12.5".
     */
    public static String formatTemperature(float temperature, boolean round, boolean degreeSign) {
        String text = round ? String.valueOf(Math.round(temperature)) : String.format(Locale.US, "%.1f", temperature);
        return degreeSign ? text + "\u00b0" : text;
    }
}
