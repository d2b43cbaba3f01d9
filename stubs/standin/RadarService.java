// Stand-in for the radar tile service, which can't be had here. It logs in the one account of its
// data folder (account.properties) with a new random bearer token that expires, and serves the
// capabilities (capabilities.json) and one tile per layer (tile-{id}.png), the same for every x/y/z.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

class RadarService implements HttpHandler {
    private final File dir;
    private final SecureRandom random = new SecureRandom();
    /**
     * Token -> expiry time in millis.
     */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    RadarService(File dir) {
        this.dir = dir;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && path.equals("authorize/token")) {
            authorize(exchange);
        } else if (method.equals("GET") && path.startsWith("api/v1/")) {
            if (!isAuthorized(exchange)) {
                StandInServer.respond(exchange, 401, "{\"error\": \"invalid or expired token\"}");
            } else if (path.equals("api/v1/capabilities")) {
                StandInServer.respond(exchange, 200, "application/json", Files.readAllBytes(new File(dir, "capabilities.json").toPath()));
            } else if (path.startsWith("api/v1/image/tile/")) {
                tile(exchange, path.substring("api/v1/image/tile/".length()).split("/"));
            } else {
                StandInServer.respond(exchange, 404, "{\"error\": \"not found\"}");
            }
        } else {
            StandInServer.respond(exchange, 404, "{\"error\": \"not found\"}");
        }
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = WeatherService.query(exchange);
        Properties account = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "account.properties"))) {
            account.load(in);
        }
        if (!account.getProperty("user").equals(query.get("user"))
                || !account.getProperty("password").equals(query.get("password"))) {
            StandInServer.respond(exchange, 401, "{\"error\": \"wrong user or password\"}");
            return;
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        long expiresIn = Long.parseLong(account.getProperty("expires_in"));
        tokens.put(token.toString(), System.currentTimeMillis() + expiresIn * 1000);
        JsonObject json = new JsonObject();
        json.addProperty("access_token", token.toString());
        json.addProperty("expires_in", expiresIn);
        StandInServer.respond(exchange, 200, json.toString());
    }

    private boolean isAuthorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return false;
        Long expiry = tokens.get(header.substring("Bearer ".length()));
        return expiry != null && expiry > System.currentTimeMillis();
    }

    /**
     * parts: z, x, y, time, id.
     */
    private void tile(HttpExchange exchange, String[] parts) throws IOException {
        if (parts.length != 5 || !isTileInCapabilities(parts)) {
            StandInServer.respond(exchange, 400, "{\"error\": \"no such tile\"}");
            return;
        }
        StandInServer.respond(exchange, 200, "image/png", Files.readAllBytes(new File(dir, "tile-" + parts[4] + ".png").toPath()));
    }

    private boolean isTileInCapabilities(String[] parts) throws IOException {
        int z, x, y;
        try {
            z = Integer.parseInt(parts[0]);
            x = Integer.parseInt(parts[1]);
            y = Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            return false;
        }
        if (z < 0 || z > 30 || x < 0 || x >= 1 << z || y < 0 || y >= 1 << z) return false;
        String caps = new String(Files.readAllBytes(new File(dir, "capabilities.json").toPath()), StandardCharsets.UTF_8);
        for (JsonElement e : JsonParser.parseString(caps).getAsJsonObject().getAsJsonArray("layers")) {
            JsonObject layer = e.getAsJsonObject();
            if (layer.get("id").getAsString().equals(parts[4])) {
                for (JsonElement time : layer.getAsJsonArray("times")) {
                    if (time.getAsString().equals(parts[3])) return true;
                }
            }
        }
        return false;
    }
}
