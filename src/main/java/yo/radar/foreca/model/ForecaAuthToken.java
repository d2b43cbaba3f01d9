package yo.radar.foreca.model;

import com.google.gson.annotations.SerializedName;

/**
 * The tile service's login answer. timestamp (millis) is set when it is received, expiresIn is
 * in seconds from then.
 */
public class ForecaAuthToken {
    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("expires_in")
    public long expiresIn;

    public transient long timestamp;

    private transient String authorization;

    public String getAccessToken() {
        return accessToken;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }
}
