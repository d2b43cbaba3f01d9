package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.c.EarthPosition;
import rs.lib.g.Signal;
import rs.lib.l.b.Event;
import rs.lib.time.TimeUtil;

/**
 * A location as the location server describes it, read from its JSON: id, name, region, the id of
 * its city when it is a district ("cityId"), time zone (hours from GMT), latitude and longitude,
 * season id, the station chosen for it and the server's own part ("server").
 */
public class LocationInfo {
    public final Signal<Event> onChange = new Signal<>();
    private JSONObject myJson;
    private String myId;
    private String myName;
    private String myRegion;
    private String myCityId;
    private float myTimeZone;
    private EarthPosition myEarthPosition;
    private String mySeasonId;
    private StationInfo myStationInfo;
    private ServerLocationInfo myServerInfo;

    public LocationInfo(JSONObject json) {
        setJson(json);
    }

    private void setJson(JSONObject json) {
        myJson = json;
        myId = json.optString("id", null);
        myName = json.optString("name", null);
        myRegion = json.optString("region", null);
        myCityId = json.optString("cityId", myId);
        myTimeZone = (float) json.optDouble("timeZone", 0);
        myEarthPosition = json.has("latitude") ? new EarthPosition(json.optDouble("latitude"), json.optDouble("longitude")) : null;
        mySeasonId = json.optString("seasonId", null);
        JSONObject station = json.optJSONObject("station");
        myStationInfo = station == null ? null : new StationInfo(station);
        myServerInfo = new ServerLocationInfo(json.optJSONObject("server"));
    }

    public JSONObject getJson() {
        return myJson;
    }

    public String getId() {
        return myId;
    }

    public String getName() {
        return myName;
    }

    public String formatTitle() {
        return myName;
    }

    public String formatSubtitle() {
        return myRegion;
    }

    /**
     * The id of the city the location lies in: its own, unless it is a district of a city.
     */
    public String resolveCityId() {
        return myCityId;
    }

    public float getTimeZone() {
        return myTimeZone;
    }

    /**
     * The location's local time now.
     */
    public long getTime() {
        return TimeUtil.getLocalTime(myTimeZone);
    }

    public EarthPosition getEarthPosition() {
        return myEarthPosition;
    }

    public String getSeasonId() {
        return mySeasonId;
    }

    public StationInfo getStationInfo() {
        return myStationInfo;
    }

    public ServerLocationInfo getServerInfo() {
        return myServerInfo;
    }

    /**
     * Complete when it has a name and a place on the earth.
     */
    public boolean isComplete() {
        return myName != null && myEarthPosition != null;
    }

    public LocationInfo copy() {
        return new LocationInfo(myJson);
    }

    public void setContent(LocationInfo info) {
        setJson(info.myJson);
    }

    @Override
    public String toString() {
        return myJson.toString();
    }
}
