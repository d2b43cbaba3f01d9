package yo.lib.model.location.moment;

import rs.lib.g.Signal;
import rs.lib.g.ValueEvent;
import rs.lib.l.b.Event;
import rs.lib.l.b.EventListener;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.weather.model.MomentWeather;

/**
 * The weather of a location at the moment shown. Live, it is a copy of the location's current
 * weather, expired flag included, taken whenever the location switches or that weather changes;
 * onChange then dispatches a ValueEvent with a MomentModelDelta, on the location's thread.
 */
public class MomentModel {
    public final Location location;
    public final Moment moment = new Moment();
    public final MomentWeather weather = new MomentWeather();
    public final Signal<Event> onChange = new Signal<>();

    private final EventListener<Event> onLocationChange = event -> {
        LocationDelta d = (LocationDelta) ((ValueEvent) event).value;
        boolean weatherChanged = d.weather != null && (d.weather.all || d.weather.current);
        if (!d.all && !weatherChanged) return;
        MomentModelDelta delta = new MomentModelDelta();
        delta.all = d.all;
        delta.weather = true;
        readWeather();
        onChange.dispatch(new ValueEvent(Event.CHANGE, delta));
    };

    public MomentModel(Location location) {
        this.location = location;
        location.onChange.add(onLocationChange);
        readWeather();
    }

    private void readWeather() {
        CurrentWeather current = location.weather.current;
        weather.setContent(current.weather);
        weather.expired = current.isExpired();
    }
}
