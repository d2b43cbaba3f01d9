package yo.lib.model.weather;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;

import rs.lib.Platform;
import rs.lib.ServiceError;
import rs.lib.l.e.TaskItem;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;

/**
 * Downloads the record of its request from the weather server
 * (GET server_url + "weather?location=&request=&provider=") off the main thread and stores it in
 * the cache. Unless local cache is ignored, a record that hasn't expired is kept and nothing is
 * downloaded. A failed download ends the task with an error and leaves the cache as it was.
 */
public class WeatherLoadTask extends TaskItem {
    private final WeatherRequest myRequest;

    public WeatherLoadTask(WeatherRequest request) {
        myRequest = request;
    }

    public WeatherRequest getRequest() {
        return myRequest;
    }

    @Override
    protected void doStart() {
        WeatherManager manager = WeatherManager.geti();
        manager.taskStarted(this);
        WeatherCache cache = manager.getCache();
        WeatherCacheRecord cached = cache.findRecord(myRequest);
        if (!myRequest.ignoreLocalCache && cached != null && !cached.isExpired()) {
            done();
            return;
        }
        String url = manager.getServerUrl() + "weather?location=" + encode(myRequest.getLocationId())
                + "&request=" + encode(myRequest.getRequestId()) + "&provider=" + encode(myRequest.getProviderId());
        new Thread(() -> {
            String text = null;
            ServiceError error = null;
            try {
                text = download(url);
            } catch (IOException e) {
                error = new ServiceError("loadError", "Update error");
            }
            final String result = text;
            final ServiceError loadError = error;
            Platform.getInstance().mainThreadController.post(() -> {
                finish(cache, result, loadError);
                return Unit.INSTANCE;
            });
        }).start();
    }

    private void finish(WeatherCache cache, String text, ServiceError error) {
        if (isFinished()) return;
        if (error != null) {
            errorFinish(error);
            return;
        }
        WeatherCacheRecord record = WeatherCacheRecord.create(myRequest.getLocationId(), myRequest.getRequestId(), myRequest.getProviderId());
        try {
            record.readWeatherJson(new JSONObject(text));
        } catch (JSONException e) {
            errorFinish(new ServiceError("parseError", "Update error"));
            return;
        }
        cache.putRecord(myRequest.getProviderId(), record);
        done();
    }

    private static String encode(String s) {
        return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8);
    }

    private static String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public String toString() {
        return "WeatherLoadTask " + myRequest;
    }
}
