/*
 * Fetches radar capabilities and tile images from the Foreca service through ForecaApi, and logs
 * each executed request as an analytics event. Both fetches first obtain a bearer token through
 * getToken, which logs in with the configured user and password when no token is cached. A 401
 * reply calls authenticate, which keeps a token that has not yet expired and otherwise logs in
 * again for later calls. Token access and login are synchronized on the instance, while the shared
 * date formats are guarded by a class-level lock. I/O errors and unsuccessful replies are logged
 * and return null.
 */
package yo.radar.foreca.web;

import android.content.Context;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import rs.lib.LibraryContext;
import rs.lib.net.HttpClientProvider;
import rs.lib.util.Assert;

import yo.lib.utils.IoUtils;
import yo.radar.foreca.model.CapabilitiesData;
import yo.radar.foreca.model.ForecaAuthToken;
import yo.radar.log.RadarLog;
import yo.radar.tile.RadarConfig;
import yo.skyeraser.io.StreamUtil;

public class ForecaWebClient {
    private final ForecaApi api;
    private Context context;
    /**
     * When true, capabilities are read from a bundled JSON asset instead of the network, but a
     * token is still obtained first.
     */
    private boolean useAssetCapabilities;
    private boolean throttleTiles;
    /**
     * Advances only while throttleTiles is on, and its parity decides which tile requests are
     * skipped.
     */
    private AtomicInteger requestCounter;

    public static final SimpleDateFormat ISO_FORMAT;
    private static final SimpleDateFormat TIME_FORMAT;

    private ForecaAuthToken token;

    static {
        // The tile path time is in UTC with literal T and Z separators; the English locale keeps
        // the digits ASCII whatever the device locale.
        ISO_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", new Locale("en"));
        ISO_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Time of day only, which getTile uses to check that formatting yields the eight
        // characters of HH:mm:ss.
        TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", new Locale("en"));
        TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public ForecaWebClient() {
        context = LibraryContext.getInstance().getContext();

        useAssetCapabilities = false;
        throttleTiles = false;
        requestCounter = new AtomicInteger(0);

        // Gson converts the JSON bodies into CapabilitiesData and ForecaAuthToken, and the HTTP
        // client comes from the shared provider.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(RadarConfig.getInstance().getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(HttpClientProvider.getClient())
                .build();

        api = retrofit.create(ForecaApi.class);
    }

    public CapabilitiesData getCapabilities() {
        ForecaAuthToken token = getToken();
        // A null token means the login failed, so nothing is fetched.
        if (token == null)
            return null;

        if (useAssetCapabilities)
            return loadCapabilitiesFromAssets();

        Call<CapabilitiesData> call = api.fetchCapabilities(token.getAuthorization());
        RadarLog.debug("YoRadar::ForecaWebClient", "getCapabilities: %s", call.request().url());
        try {
            Response<CapabilitiesData> resp = call.execute();
            logRequest("caps");
            if (resp == null) {
                RadarLog.error("YoRadar::ForecaWebClient", "getCapabilities: resp null");
                return null;
            }
            RadarLog.debug("YoRadar::ForecaWebClient", "getCapabilities: resp code=%d", resp.code());
            if (resp.isSuccessful())
                return resp.body();

            // After a 401 this call still returns null; authenticate only refreshes the cached
            // token for the next request.
            if (resp.code() == 401)
                authenticate();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private CapabilitiesData loadCapabilitiesFromAssets() {
        InputStream is = null;
        try {
            is = context.getAssets().open("radar/capabilities_response.json");
            byte[] bytes = StreamUtil.readBytes(is);
            // new String(bytes) decodes with the platform default charset.
            String json = new String(bytes);
            Gson gson = new Gson();
            return gson.fromJson(json, CapabilitiesData.class);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs whether reading and parsing succeed or not.
            IoUtils.closeSilently(is);
        }
        return null;
    }

    public byte[] getTile(int x, int y, int zoom, int layerId, long millis) {
        ForecaAuthToken token = getToken();
        if (token == null)
            return null;

        Date date = new Date(millis);
        String dateTime = format(ISO_FORMAT, date);
        Call<ResponseBody> call = api.fetchTile(zoom, x, y, dateTime, layerId, token.getAuthorization());
        RadarLog.debug("YoRadar::ForecaWebClient", "getTile: %s", call.request().url());

        // When throttling, every second tile request is skipped
        if (throttleTiles) {
            // For example, counts 1, 3 and 5 go ahead, while 2, 4 and 6 return null before
            // anything is sent.
            int rc = requestCounter.incrementAndGet();
            if (rc % 2 == 0)
                return null;
        }

        String requestTimeString = format(TIME_FORMAT, date);
        // A correct HH:mm:ss string is 8 characters long; any other length is reported to
        // Crashlytics and the tile is skipped.
        boolean isTimeValid = requestTimeString.length() == 8;
        Assert.check(isTimeValid, "Tile request time format incorrect");
        if (!isTimeValid) {
            Crashlytics.setString("requestTimeString", requestTimeString);
            Crashlytics.logException(new IllegalArgumentException("Tile request time format incorrect"));
            return null;
        }

        try {
            Response<ResponseBody> resp = call.execute();
            logRequest("tile");
            String info = String.format("x=%d, y=%d, z=%d, id=%d %s", x, y, zoom,layerId, dateTime);
            if (resp == null) {
                RadarLog.error("YoRadar::ForecaWebClient", "requestTile: %s resp null", info);
                return null;
            }
            if (resp.isSuccessful()) {
                ResponseBody body = resp.body();
                // Reads the whole streamed body into memory.
                return body.bytes();
            }
            RadarLog.debug("YoRadar::ForecaWebClient", "requestTile: resp code=%d for %s",
                    resp.code(), info);

            // A 400 reply returns an empty array instead of null, so a rejected tile can be told
            // apart from the other failures.
            if (resp.code() == 400) {
                return new byte[0];
            }
            if (resp.code() == 401) {
                // The method still returns null after this; the refreshed token serves later
                // requests.
                authenticate();
            }
            RadarLog.debug("YoRadar::ForecaWebClient", "requestTile: error=%s", resp.errorBody().string());

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The cached token, after a login when there is none; null when that login fails. A request
     * uses the token that this returns, which a login on another thread doesn't clear.
     */
    private synchronized ForecaAuthToken getToken() {
        if (token == null)
            if (!authenticate())
                return null;
        return token;
    }

    /**
     * The formats are shared by the threads that fetch tiles, and SimpleDateFormat isn't
     * thread-safe.
     */
    private static synchronized String format(SimpleDateFormat format, Date date) {
        return format.format(date);
    }

    public synchronized boolean authenticate() {
        // A cached token that has not expired is kept. Otherwise the token is cleared before
        // logging in, so a failed login leaves it null and getToken tries again on the next
        // request.
        if (token != null && isTokenValid()) {
            return true;
        }

        token = null;

        Call<ForecaAuthToken> call = api.authorize(RadarConfig.getInstance().getUser(), RadarConfig.getInstance().getPassword());

        try {
            HttpUrl url = call.request().url();
            // Logs only the scheme, host and path, leaving out the query that carries the user and
            // password.
            StringBuilder sb = new StringBuilder();
            sb.append(url.scheme()).append("://").append(url.host());
            for (int i = 0; i < url.pathSize(); i++) {
                sb.append("/").append(url.pathSegments().get(i));
            }
            RadarLog.debug("YoRadar::ForecaWebClient", "authenticate: %s", sb.toString());

            Response<ForecaAuthToken> resp = call.execute();
            logRequest("auth");
            if (resp == null) {
                RadarLog.error("YoRadar::ForecaWebClient", "authenticate: resp null");
                return false;
            }
            RadarLog.debug("YoRadar::ForecaWebClient", "authenticate: resp code=%d", resp.code());

            if (resp.isSuccessful()) {
                ForecaAuthToken authToken = resp.body();
                // The time of receipt starts the expiry window that isTokenValid measures against
                // expiresIn.
                authToken.timestamp = System.currentTimeMillis();
                authToken.setAuthorization("Bearer " + authToken.getAccessToken());
                token = authToken;
                return true;
            }
            RadarLog.error("YoRadar::ForecaWebClient", "authenticate: error");

        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Compares whole seconds since receipt with expiresIn. For example, with expiresIn 3600,
     * 3599.9 s truncates to 3599 and the token is still valid, while 3600 s counts as expired. It
     * needs a non-null token, which authenticate checks before calling it.
     */
    private boolean isTokenValid() {
        long ts = System.currentTimeMillis();
        long dt = ts - token.timestamp;
        long sec = TimeUnit.MILLISECONDS.toSeconds(dt);
        return sec < token.expiresIn;
    }

    /**
     * Sends a radar_foreca event with action download and the request kind: caps, tile or auth. It
     * is called as soon as a call returns, before the reply is inspected, so unsuccessful replies
     * are counted too.
     */
    private void logRequest(String event) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "download");
        bundle.putString("request", event);
        LibraryContext.getInstance().analytics.logEvent("radar_foreca", bundle);
    }
}
