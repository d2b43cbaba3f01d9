package yo.lib.model.location;

import org.json.JSONObject;

/**
 * A weather station; a PWS is a personal one. Its id may carry a source prefix, as in "pws:ABC".
 */
public class StationInfo {
    private final String myId;
    private final String myName;
    private final boolean myIsPws;

    public StationInfo(JSONObject json) {
        myId = json.optString("id", null);
        myName = json.optString("name", null);
        myIsPws = json.optBoolean("pws");
    }

    public boolean isPws() {
        return myIsPws;
    }

    public String getName() {
        return myName;
    }

    /**
     * The id without its source prefix.
     */
    public String getCleanId() {
        return myId == null ? null : myId.substring(myId.indexOf(':') + 1);
    }
}
