package yo.lib.model.location;

import org.json.JSONObject;

/**
 * What the location server tells of a location beside its main info.
 */
public class ServerLocationInfo {
    private final StationInfo myStationInfo;

    public ServerLocationInfo(JSONObject json) {
        JSONObject station = json == null ? null : json.optJSONObject("station");
        myStationInfo = station == null ? null : new StationInfo(station);
    }

    public StationInfo getStationInfo() {
        return myStationInfo;
    }
}
