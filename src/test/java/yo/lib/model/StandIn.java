package yo.lib.model;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import rs.lib.Platform;
import standin.StandInServer;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.weather.WeatherManager;

/**
 * Sets a test up as the app starts: the platform, fresh model singletons and the stand-in server on
 * a free port of this machine with an empty data folder, which the server setting points at.
 */
public class StandIn {
    public final File dataDir;
    public final StandInServer server;

    public StandIn() throws Exception {
        Platform.init(RuntimeEnvironment.getApplication());
        for (Class<?> c : new Class<?>[]{WeatherManager.class, LocationInfoCollection.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("ourInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        dataDir = Files.createTempDirectory("standin").toFile();
        server = new StandInServer(dataDir, 0).start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("server_url", server.getBaseUrl()).commit();
    }

    public void put(String path, String text) throws IOException {
        File file = new File(dataDir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs the main looper, where the app's work lands, until the condition holds.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("condition not reached");
    }
}
