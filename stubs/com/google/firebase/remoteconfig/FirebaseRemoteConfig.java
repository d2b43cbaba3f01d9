// Stand-in for the remote configuration service, which is not rebuilt here: it answers the
// defaults that the app sets (setDefaults), and 0 for a key without one, as the service does
// before it has fetched any value.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig ourInstance = new FirebaseRemoteConfig();
    private final Map<String, Object> myDefaults = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return ourInstance;
    }

    public void setDefaults(Map<String, Object> defaults) {
        myDefaults.putAll(defaults);
    }

    public long getLong(String key) {
        Object value = myDefaults.get(key);
        return value == null ? 0 : Long.parseLong(value.toString());
    }
}
