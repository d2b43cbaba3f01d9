// Stand-in for the app's own servers (weather, locations, radar tiles), which can't be had here: a
// small working replacement on this machine's loopback, built on the JDK's HTTP server. Each
// service is a handler that does the real work from the files of the data folder.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StandInServer {
    private final HttpServer server;
    public final File dataDir;

    /**
     * Port 0 takes a free one.
     */
    public StandInServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/weather", new WeatherService(dataDir));
        server.createContext("/location", new LocationService(dataDir));
        server.createContext("/radar/", new RadarService(new File(dataDir, "radar")));
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    static void respond(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void respond(HttpExchange exchange, int code, String text) throws IOException {
        respond(exchange, code, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs the server from the command line: StandInServer [port] [data folder].
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8077;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        StandInServer s = new StandInServer(data, port).start();
        System.out.println("Stand-in server at " + s.getBaseUrl());
    }
}
