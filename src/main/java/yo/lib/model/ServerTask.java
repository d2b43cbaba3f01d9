/*
 * Base for tasks that fetch text from the app's server. download() reads the URL on a new thread
 * and posts the result to the main thread, where finish() turns it into done() or errorFinish().
 * Subclasses call download() from doStart() and parse the answer in onLoad().
 */
package yo.lib.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

import kotlin.Unit;

import rs.lib.Platform;
import rs.lib.ServiceError;
import rs.lib.l.e.TaskItem;
import yo.app.R;
import yo.host.model.options.PreferenceStore;
import yo.skyeraser.io.StreamUtil;

/**
 * A task that asks the app's server: the setting "server_url" is its base URL. The answer is
 * downloaded off the main thread and handed to onLoad() on the main thread; a failed download or
 * an answer that can't be read ends the task with an error.
 */
public abstract class ServerTask extends TaskItem {
    public static String getServerUrl() {
        // A stored "server_url" preference overrides the URL from the app's resources.
        return PreferenceStore.getString("server_url", Platform.getInstance().getContext().getString(R.string.server_url));
    }

    protected static String encode(String s) {
        try {
            // String.valueOf turns a null argument into the text "null" instead of failing.
            return URLEncoder.encode(String.valueOf(s), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by Java, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    protected abstract void onLoad(String text) throws JSONException;

    protected void download(String path) {
        String url = getServerUrl() + path;
        new Thread(() -> {
            String text = null;
            try {
                text = read(url);
            } catch (IOException e) {
                rs.lib.Log.warning(e.getMessage());
            }
            // A null here means the read failed, and finish() reports that as loadError.
            final String result = text;
            Platform.getInstance().mainThreadController.post(() -> {
                finish(result);
                return Unit.INSTANCE;
            });
        }).start();
    }

    private void finish(String text) {
        // A task that has already finished ignores this late result.
        if (isFinished()) return;
        if (text == null) {
            errorFinish(new ServiceError("loadError", "Update error"));
            return;
        }
        try {
            // Only a JSONException from the subclass's parsing becomes parseError, and other
            // exceptions are not caught here.
            onLoad(text);
        } catch (JSONException e) {
            errorFinish(new ServiceError("parseError", "Update error"));
            return;
        }
        done();
    }

    private static String read(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200, including a redirect, becomes an IOException and so a
            // loadError.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                // The whole body is read and decoded as UTF-8, whatever charset the server
                // declares.
                return new String(StreamUtil.readBytes(in), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs whether the read succeeded or threw.
            connection.disconnect();
        }
    }
}
