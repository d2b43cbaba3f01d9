/*
 * Flags for a location's weather change; MomentModel reacts to all or current.
 */
package yo.lib.model.location.weather;

public class LocationWeatherDelta {
    public boolean all;
    public boolean current;
    public boolean forecast;
}
