package yo.radar;

import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.Platform;
import standin.StandInServer;
import yo.radar.foreca.model.CapabilitiesData;
import yo.radar.foreca.web.ForecaWebClient;

/**
 * Runs the radar tile client against the tile service's stand-in (on a free port) and prints what
 * came back. Android's classes only work inside Robolectric's sandbox, which JUnit's runner sets
 * up, so main hands the run to it. README.md shows the command.
 */
public class RadarExample {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric's main thread doesn't end by itself.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            Platform.init(RuntimeEnvironment.getApplication());
            StandInServer server = new StandInServer(new File("stubs/data"), 0).start();
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("radar_url", server.getBaseUrl() + "radar/").commit();
            ForecaWebClient client = new ForecaWebClient();
            System.out.println("authenticate: " + client.authenticate());
            CapabilitiesData caps = client.getCapabilities();
            for (CapabilitiesData.Layer layer : caps.layers) {
                System.out.println("layer " + layer.id + ", times " + layer.times);
                String time = layer.times.get(0);
                byte[] tile = client.getTile(0, 0, 0, layer.id, ForecaWebClient.ISO_FORMAT.parse(time).getTime());
                System.out.println("tile z=0 x=0 y=0 " + time + ": " + tile.length + " bytes");
                tile = client.getTile(1, 0, 0, layer.id, ForecaWebClient.ISO_FORMAT.parse(time).getTime());
                System.out.println("tile z=0 x=1 y=0 " + time + ": " + tile.length + " bytes (out of range)");
            }
            server.stop();
        }
    }
}
