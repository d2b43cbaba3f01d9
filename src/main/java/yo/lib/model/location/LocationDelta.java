package yo.lib.model.location;

import yo.lib.model.location.weather.LocationWeatherDelta;

/**
 * What changed in a Location since its last onChange.
 */
public class LocationDelta {
    public boolean all;
    public boolean switched;
    public boolean home;
    public boolean info;
    public LocationWeatherDelta weather;
}
