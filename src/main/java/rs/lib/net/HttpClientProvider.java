package rs.lib.net;

import okhttp3.OkHttpClient;

/**
 * One OkHttpClient for the whole app, so its connections and threads are shared.
 */
public class HttpClientProvider {
    private static final OkHttpClient client = new OkHttpClient();

    public static OkHttpClient getClient() {
        return client;
    }
}
