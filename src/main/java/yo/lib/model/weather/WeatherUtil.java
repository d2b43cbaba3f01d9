package yo.lib.model.weather;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import rs.lib.k.Localizer;
import rs.lib.time.TimeUtil;
import yo.lib.model.weather.model.MomentWeather;

/**
 * Weather values as the app shows them.
 */
public class WeatherUtil {
    /**
     * When the weather was updated: for the live moment its age, "Updated 5 min ago"; for another
     * moment the date and time of the update, in the device's time zone.
     */
    public static String formatUpdateTime(MomentWeather weather, boolean live) {
        long updateTime = weather.updateTime.value;
        if (live) {
            return Localizer.get("Updated {0} min ago", (TimeUtil.getCurrentGmt() - updateTime) / 60000);
        }
        String time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(updateTime));
        return Localizer.get("Updated at {0}", time);
    }

    /**
     * The temperature (degrees Celsius): rounded to a whole degree or with one decimal, and with
     * the degree sign or without, for example "-3°" or "12.5".
     */
    public static String formatTemperature(float temperature, boolean round, boolean degreeSign) {
        String text = round ? String.valueOf(Math.round(temperature)) : String.format(Locale.US, "%.1f", temperature);
        return degreeSign ? text + "\u00b0" : text;
    }
}
