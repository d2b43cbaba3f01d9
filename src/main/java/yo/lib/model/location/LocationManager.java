package yo.lib.model.location;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Platform;
import rs.lib.data.DeltaEvent;
import rs.lib.g.Signal;
import rs.lib.l.b.Event;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheRecord;

/**
 * Keeps the fixed home location, the selected location id and whether the home follows the geo
 * location; "#home" stands for the home. Changes collect in a delta that apply() dispatches on
 * onChange and stores, so that the state is kept across starts.
 */
public class LocationManager {
    /**
     * Where the caller's IP was found to be.
     */
    public static class IpLocationInfo {
        public final String locationId;

        IpLocationInfo(String locationId) {
            this.locationId = locationId;
        }
    }

    public static final String ID_HOME = "#home";
    private static final String PREFERENCES = "location_manager";

    public final Signal<Event> onChange = new Signal<>();
    private final SharedPreferences myPreferences;
    private LocationInfo myFixedHome;
    private String mySelectedId;
    private boolean myIsGeoLocationEnabled;
    private LocationInfo myGeoLocationInfo = new LocationInfo(new JSONObject());
    private LocationManagerDelta myDelta;
    private IpLocationInfo myIpLocationInfo;
    /**
     * The host's source of geo locations.
     */
    public Object geoLocationMonitor;

    public LocationManager() {
        myPreferences = Platform.getInstance().getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        mySelectedId = myPreferences.getString("selectedId", ID_HOME);
        myIsGeoLocationEnabled = myPreferences.getBoolean("geoLocationEnabled", false);
        String home = myPreferences.getString("fixedHome", null);
        if (home != null) {
            try {
                myFixedHome = LocationInfoCollection.geti().put(new LocationInfo(new JSONObject(home)));
            } catch (JSONException e) {
                rs.lib.Log.error(e);
            }
        }
    }

    private LocationManagerDelta requestDelta() {
        if (myDelta == null) {
            myDelta = new LocationManagerDelta();
        }
        return myDelta;
    }

    public String getFixedHomeId() {
        return myFixedHome == null ? null : myFixedHome.getId();
    }

    /**
     * The info becomes the fixed home and joins LocationInfoCollection.
     */
    public void setFixedHome(LocationInfo info) {
        myFixedHome = LocationInfoCollection.geti().put(info);
        requestDelta().home = true;
    }

    /**
     * The geo location when the home follows it and it is known, else the fixed home.
     */
    public String resolveHomeId() {
        if (myIsGeoLocationEnabled && myGeoLocationInfo.getId() != null) {
            return myGeoLocationInfo.getId();
        }
        return getFixedHomeId();
    }

    public String resolveId(String id) {
        return ID_HOME.equals(id) ? resolveHomeId() : id;
    }

    public String getSelectedId() {
        return mySelectedId;
    }

    public void setSelectedId(String id) {
        mySelectedId = id;
        requestDelta().all = true;
    }

    public boolean isGeoLocationEnabled() {
        return myIsGeoLocationEnabled;
    }

    public void setGeoLocationEnabled(boolean value) {
        if (myIsGeoLocationEnabled == value) return;
        myIsGeoLocationEnabled = value;
        requestDelta().home = true;
    }

    /**
     * The last geo location detected; an empty info while none is.
     */
    public LocationInfo getGeoLocationInfo() {
        return myGeoLocationInfo;
    }

    /**
     * The first location detected, by IP or geo location, becomes the fixed home; with geo location
     * on, it is the geo location too.
     */
    public void addFirstAutoDetectedLocation(LocationInfo info) {
        if (getFixedHomeId() == null) {
            setFixedHome(info);
        }
        if (myIsGeoLocationEnabled) {
            myGeoLocationInfo = LocationInfoCollection.geti().put(info);
            requestDelta().home = true;
        }
    }

    /**
     * The location of the caller's IP, once found; null before.
     */
    public IpLocationInfo getIpLocationInfo() {
        return myIpLocationInfo;
    }

    public LocationInfoDownloadTask startIpLocationDetectTask() {
        LocationInfoDownloadTask task = new LocationInfoDownloadTask("");
        task.onFinishSignal.add(e -> {
            if (task.isSuccess()) {
                myIpLocationInfo = new IpLocationInfo(task.getInfo().getId());
            }
        });
        task.start();
        return task;
    }

    public void apply() {
        if (myDelta == null) return;
        LocationManagerDelta delta = myDelta;
        myDelta = null;
        myPreferences.edit()
                .putString("selectedId", mySelectedId)
                .putBoolean("geoLocationEnabled", myIsGeoLocationEnabled)
                .putString("fixedHome", myFixedHome == null ? null : myFixedHome.getJson().toString())
                .apply();
        onChange.dispatch(new DeltaEvent(Event.CHANGE, delta));
    }

    public String findProviderId(String locationId, String requestId) {
        return WeatherManager.geti().getProviderId(requestId);
    }

    public String resolveProviderId(String locationId, String requestId) {
        return findProviderId(locationId, requestId);
    }

    /**
     * A request for the resolved location; a null provider is the one set for the request.
     */
    public WeatherRequest createWeatherRequest(String locationId, String requestId, String providerId) {
        String id = resolveId(locationId);
        return new WeatherRequest(id, requestId, providerId != null ? providerId : findProviderId(id, requestId));
    }

    /**
     * The geo location's record of the request, from the cache.
     */
    public void findBestTransientWeatherRecord(boolean allowExpired, String requestId, WeatherCacheRecord.Callback callback) {
        WeatherManager.geti().getCache().asyncRequestRecord(createWeatherRequest(ID_HOME, requestId, null), callback);
    }
}
