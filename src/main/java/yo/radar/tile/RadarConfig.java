package yo.radar.tile;

import rs.lib.Platform;
import yo.app.R;
import yo.host.model.options.PreferenceStore;

/**
 * Where the radar tile service is and how to log in: the app's settings, with the defaults of
 * res/values/settings.xml.
 */
public class RadarConfig {
    private static RadarConfig instance;

    public static RadarConfig getInstance() {
        if (instance == null) instance = new RadarConfig();
        return instance;
    }

    public String getBaseUrl() {
        return get("radar_url", R.string.radar_url);
    }

    public String getUser() {
        return get("radar_user", R.string.radar_user);
    }

    public String getPassword() {
        return get("radar_password", R.string.radar_password);
    }

    private String get(String key, int defaultId) {
        return PreferenceStore.getString(key, Platform.getInstance().getContext().getString(defaultId));
    }
}
