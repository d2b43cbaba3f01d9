package yo.lib.model.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.g.ValueEvent;
import rs.lib.time.TimeUtil;
import yo.lib.model.StandIn;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private StandIn standIn;
    private final List<LocationDelta> deltas = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void tearDown() {
        standIn.server.stop();
    }

    /**
     * Only a latitude above 0 gives "winter", so a latitude of exactly 0 counts as "summer".
     */
    public static LocationInfo info(String id, String name, double latitude, double longitude, float timeZone) throws Exception {
        return new LocationInfo(new JSONObject().put("id", id).put("name", name).put("latitude", latitude)
                .put("longitude", longitude).put("timeZone", timeZone).put("seasonId", latitude > 0 ? "winter" : "summer"));
    }

    private Location location(LocationManager manager) {
        Location location = new Location(manager, "test");
        // Each change event carries a LocationDelta as its value, and the list keeps them in the
        // order they were raised.
        location.onChange.add(e -> deltas.add((LocationDelta) ((ValueEvent) e).value));
        return location;
    }

    @Test
    public void selectsALocationAndFollowsTheHome() throws Exception {
        LocationManager manager = new LocationManager();
        manager.setFixedHome(info("london", "London", 51.5, -0.13, 0));
        manager.apply();
        LocationInfoCollection.geti().put(info("sydney", "Sydney", -33.87, 151.2, 10));
        Location location = location(manager);

        // Selecting ID_HOME keeps that id, while getResolvedId gives the home's own id. That is
        // why getId and getResolvedId are expected to differ below.
        location.select(Location.ID_HOME);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Location.ID_HOME, location.getId());
        assertEquals("london", location.getResolvedId());
        assertEquals("London", location.getInfo().getName());
        assertTrue(deltas.get(0).switched && deltas.get(0).all);
        // London's latitude of 51.5 is above 0, so info gave it "winter".
        assertEquals("winter", location.getSeasonId());

        // The home moves, and the Location with it
        manager.setFixedHome(LocationInfoCollection.geti().get("sydney"));
        manager.apply();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sydney", location.getResolvedId());
        // Sydney's latitude of -33.87 gives "summer".
        assertEquals("summer", location.getSeasonId());
        assertTrue(deltas.stream().anyMatch(d -> d.home));

        // A plain id stops following the home
        location.select("london");
        shadowOf(Looper.getMainLooper()).idle();
        // Paris becomes the home, yet the Location selected by the plain id "london" is expected
        // to stay there and report isHome as false.
        manager.setFixedHome(info("paris", "Paris", 48.85, 2.35, 1));
        manager.apply();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("london", location.getResolvedId());
        assertFalse(location.isHome());

        // An unknown id selects nothing
        location.select("nowhere");
        shadowOf(Looper.getMainLooper()).idle();
        // The id selected before, "london", is expected to remain.
        assertEquals("london", location.getId());
        location.dispose();
    }

    @Test
    public void isNightAtLocalMidnightNotAtNoon() throws Exception {
        LocationManager manager = new LocationManager();
        LocationInfoCollection.geti().put(info("tokyo", "Tokyo", 35.68, 139.69, 9));
        Location location = location(manager);
        assertFalse(location.isNightAtGmt(0));
        location.select("tokyo");
        shadowOf(Looper.getMainLooper()).idle();
        // day is the start of today in GMT. localToGmt(day, 9) reads it as local midnight in
        // Tokyo's zone of +9, and adding 12 hours gives local noon.
        long day = TimeUtil.trimToDay(TimeUtil.getCurrentGmt());
        assertTrue(location.isNightAtGmt(TimeUtil.localToGmt(day, 9)));
        assertFalse(location.isNightAtGmt(TimeUtil.localToGmt(day + 12 * TimeUtil.HOUR_MS, 9)));
        // No fixed home was set on this manager, so getFixedHomeId is expected to be null.
        assertNull(manager.getFixedHomeId());
    }
}
