package yo.lib.model.location;

import org.json.JSONObject;

/**
 * What the location server tells of a location beside its main info: its station, its feature
 * code (as "PPLC" or "ADM1") and whether it is a district of a city.
 */
public class ServerLocationInfo {
    private final StationInfo myStationInfo;
    private final String myFeatureCode;
    private final boolean myIsDistrict;

    public ServerLocationInfo(JSONObject json) {
        myFeatureCode = json == null ? null : json.optString("featureCode", null);
        myIsDistrict = json != null && json.optBoolean("district");
        JSONObject station = json == null ? null : json.optJSONObject("station");
        myStationInfo = station == null ? null : new StationInfo(station);
    }

    public String getFeatureCode() {
        return myFeatureCode;
    }

    public boolean isDistrict() {
        return myIsDistrict;
    }

    public StationInfo getStationInfo() {
        return myStationInfo;
    }
}
