/*
 * Tests ForecaWebClient under Robolectric against a local StandInServer that serves stub files,
 * with the client pointed at it through the "radar_url" preference. setUp initializes Platform and
 * reads the default preferences before starting the server, since start writes the server's base
 * URL into them. The single test covers token reuse, parsed capabilities, tile bytes, an empty
 * tile, a failed login, and token expiry against a second server. tearDown stops whichever server
 * is current.
 */
package yo.radar.foreca.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.Platform;
import standin.StandInServer;
import yo.radar.foreca.model.CapabilitiesData;

@RunWith(RobolectricTestRunner.class)
public class ForecaWebClientTest {
    private static final File DATA = new File("stubs/data");
    private static final long TIME = Instant.parse("2026-12-17T12:00:00Z").toEpochMilli();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws IOException {
        Platform.init(RuntimeEnvironment.getApplication());
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        start(DATA);
    }

    private void start(File data) throws IOException {
        server = new StandInServer(data, 0).start();
        prefs.edit().putString("radar_url", server.getBaseUrl() + "radar/").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logsInAndFetchesCapabilitiesAndTiles() throws Exception {
        ForecaWebClient client = new ForecaWebClient();
        assertTrue(client.authenticate());
        // The token is reused while valid: no new login, so a wrong password doesn't matter yet.
        prefs.edit().putString("radar_password", "wrong").commit();
        assertTrue(client.authenticate());

        CapabilitiesData caps = client.getCapabilities();
        assertEquals(2, caps.layers.get(0).id);
        assertEquals(Arrays.asList("2026-12-17T12:00:00Z", "2026-12-17T12:15:00Z"), caps.layers.get(0).times);

        byte[] png = Files.readAllBytes(Paths.get("stubs/data/radar/tile-2.png"));
        assertArrayEquals(png, client.getTile(1, 1, 1, 2, TIME));
        assertArrayEquals(new byte[0], client.getTile(2, 0, 1, 2, TIME)); // x past 2^1 - 1

        assertNull(new ForecaWebClient().getTile(1, 1, 1, 2, TIME)); // wrong password: login fails

        // A service whose tokens live 2 s: an expired token gives a 401 and null, then a new login.
        prefs.edit().remove("radar_password").commit();
        // The folder layout matches stubs/data, so passing its parent keeps the same "radar/" path
        // under the new base URL.
        File radar = tmp.newFolder("data", "radar");
        for (String name : new String[] {"capabilities.json", "tile-2.png"}) {
            Files.copy(Paths.get("stubs/data/radar", name), radar.toPath().resolve(name));
        }
        Files.write(radar.toPath().resolve("account.properties"), "user=radar\npassword=standin\nexpires_in=2\n".getBytes());
        server.stop();
        start(radar.getParentFile());
        client = new ForecaWebClient();
        assertArrayEquals(png, client.getTile(1, 1, 1, 2, TIME));
        // 100 ms past the two-second token lifetime, so the token is surely expired before the
        // next request.
        Thread.sleep(2100);
        assertNull(client.getTile(1, 1, 1, 2, TIME));
        assertArrayEquals(png, client.getTile(1, 1, 1, 2, TIME));
    }
}
