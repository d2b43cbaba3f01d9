package yo.lib.model.location;

import org.json.JSONException;
import org.json.JSONObject;

import yo.lib.model.ServerTask;

/**
 * Asks the location server for a location: with no query, the location of the caller's IP; with
 * "?lat=&lon=", the location nearest to that place. The info joins LocationInfoCollection, and so
 * does the city that the answer for a district brings ("city").
 */
public class LocationInfoDownloadTask extends ServerTask {
    private final String myQuery;
    private LocationInfo myInfo;

    public LocationInfoDownloadTask(String query) {
        myQuery = query;
    }

    public LocationInfo getInfo() {
        return myInfo;
    }

    @Override
    protected void doStart() {
        download("location" + myQuery);
    }

    @Override
    protected void onLoad(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        JSONObject city = json.optJSONObject("city");
        if (city != null) {
            LocationInfoCollection.geti().put(new LocationInfo(city));
        }
        myInfo = LocationInfoCollection.geti().put(new LocationInfo(json));
    }
}
