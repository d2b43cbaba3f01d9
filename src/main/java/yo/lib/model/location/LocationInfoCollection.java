package yo.lib.model.location;

import java.util.HashMap;
import java.util.Map;

import rs.lib.g.ValueEvent;
import rs.lib.l.b.Event;

/**
 * The infos of the locations the app knows, by id.
 */
public class LocationInfoCollection {
    private static LocationInfoCollection ourInstance;
    private final Map<String, LocationInfo> myInfos = new HashMap<>();

    public static LocationInfoCollection geti() {
        if (ourInstance == null) {
            ourInstance = new LocationInfoCollection();
        }
        return ourInstance;
    }

    public LocationInfo get(String id) {
        return myInfos.get(id);
    }

    /**
     * Adds the info, or updates the one held under its id, which then dispatches onChange.
     */
    public LocationInfo put(LocationInfo info) {
        LocationInfo existing = myInfos.get(info.getId());
        if (existing == null) {
            myInfos.put(info.getId(), info);
            return info;
        }
        existing.setContent(info);
        LocationInfoDelta delta = new LocationInfoDelta();
        delta.all = true;
        existing.onChange.dispatch(new ValueEvent(Event.CHANGE, delta));
        return existing;
    }
}
