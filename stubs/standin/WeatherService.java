// Stand-in for the app's weather server (part of StandInServer): answers
// GET /weather?location=&request=&provider= with the record that its data folder holds in
// weather/<location>/<request>-<provider>.json, and 404 for one it doesn't hold.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

class WeatherService implements HttpHandler {
    private final File dir;

    WeatherService(File dataDir) {
        dir = new File(dataDir, "weather");
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        File file = new File(new File(dir, q.get("location")), q.get("request") + "-" + q.get("provider") + ".json");
        if (!file.isFile()) {
            StandInServer.respond(exchange, 404, "{\"error\":{\"id\":\"notFound\",\"message\":\"No such record\"}}");
            return;
        }
        StandInServer.respond(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(file.toPath()));
    }
}
