/*
 * Names one weather load by its location, request and provider ids, which are fixed once built,
 * plus flags that a caller sets before starting it.
 */
package yo.lib.model.weather;

/**
 * Asks for the weather of a location: request "current", "forecast" or "nowcasting", from a
 * provider.
 */
public class WeatherRequest {
    private final String myLocationId;
    private final String myRequestId;
    private final String myProviderId;
    /**
     * True makes WeatherLoadTask download even over an unexpired cached record, and each
     * WeatherUpdater reload sets it.
     */
    public boolean ignoreLocalCache;
    public boolean ignoreServerCache;
    public boolean manual;
    public String clientItem;

    public WeatherRequest(String locationId, String requestId, String providerId) {
        myLocationId = locationId;
        myRequestId = requestId;
        myProviderId = providerId;
    }

    public String getLocationId() {
        return myLocationId;
    }

    public String getRequestId() {
        return myRequestId;
    }

    public String getProviderId() {
        return myProviderId;
    }

    @Override
    public String toString() {
        // Uses the same slash-joined form as WeatherCache keys, with ", manual" added when manual
        // is set.
        return myLocationId + "/" + myRequestId + "/" + myProviderId + (manual ? ", manual" : "");
    }
}
