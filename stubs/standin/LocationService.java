// Stand-in for the app's location server (part of StandInServer): GET /location answers with the
// location of the caller's IP from the table ip-locations.json of its data folder, and
// GET /location?lat=&lon= with the location of locations.json nearest to that place; 404 when it
// has none. A district (one with "cityId") comes with its city, as "city".
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

class LocationService implements HttpHandler {
    private final File dataDir;

    LocationService(File dataDir) {
        this.dataDir = dataDir;
    }

    private JsonElement read(String name) throws IOException {
        File file = new File(dataDir, name);
        return file.isFile() ? JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = WeatherService.query(exchange);
        JsonElement locations = read("locations.json");
        JsonObject found = null;
        if (locations != null && q.containsKey("lat")) {
            double lat = Double.parseDouble(q.get("lat"));
            double lon = Double.parseDouble(q.get("lon"));
            double best = Double.MAX_VALUE;
            for (JsonElement e : locations.getAsJsonArray()) {
                JsonObject l = e.getAsJsonObject();
                double d = distance(lat, lon, l.get("latitude").getAsDouble(), l.get("longitude").getAsDouble());
                if (d < best) {
                    best = d;
                    found = l;
                }
            }
        } else if (locations != null) {
            JsonElement ips = read("ip-locations.json");
            found = find(locations, ips == null ? null : ips.getAsJsonObject().get(exchange.getRemoteAddress().getAddress().getHostAddress()));
        }
        if (found == null) {
            StandInServer.respond(exchange, 404, "{\"error\":{\"id\":\"notFound\",\"message\":\"No such location\"}}");
            return;
        }
        JsonObject city = find(locations, found.get("cityId"));
        if (city != null) found.add("city", city);
        StandInServer.respond(exchange, 200, found.toString());
    }

    private static JsonObject find(JsonElement locations, JsonElement id) {
        for (JsonElement e : locations.getAsJsonArray()) {
            if (id != null && e.getAsJsonObject().get("id").equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * The angle between two places, as seen from the earth's centre, in radians.
     */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
        return 2 * Math.asin(Math.sqrt(a));
    }
}
