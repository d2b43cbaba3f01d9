/*
 * Tests the header's location button under Robolectric. setUp fixes London as home, builds
 * MainActivity, and attaches a new HeaderView holding a HeaderLocationButtonController's button to
 * the app's stage. showsTheSelectedLocation changes the host LocationManager and reapplies it
 * through changeLocations, then checks the label, subtitle and arrow icon.
 * clicksWhenReleasedOverTheButton sends touches through the stage to check when a click fires and
 * when the highlight ends.
 */
package yo.app.header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.view.MotionEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.gl.ui.AlphaSkin;
import yo.activity.MainActivity;
import yo.app.App;
import yo.host.Host;
import yo.host.model.options.HostPreferences;
import yo.lib.model.StandIn;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;

@RunWith(RobolectricTestRunner.class)
public class HeaderTest {
    private StandIn standIn;
    private App app;
    private HeaderLocationButtonController controller;
    private LocationButtonView button;
    /**
     * The host's shared manager, so the settings made here are the ones the activity and the
     * controller read.
     */
    private final LocationManager manager = Host.geti().model.getLocationManager();

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        // apply runs before the activity is built, so London is already the home when the app
        // starts.
        manager.setFixedHome(new LocationInfo(new JSONObject("{\"id\": \"london\", \"name\": \"London\", \"region\": \"England\", \"latitude\": 51.5, \"longitude\": -0.13}")));
        manager.apply();
        app = Robolectric.buildActivity(MainActivity.class).setup().get().getApp();
        HeaderView header = new HeaderView();
        app.getView().getStage().addChild(header);
        controller = new HeaderLocationButtonController(app, header);
        button = controller.getButton();
        header.addChild(button);
        StandIn.idleUntil(() -> true);
    }

    @After
    public void tearDown() {
        standIn.server.stop();
    }

    private void changeLocations() throws InterruptedException {
        // Selecting the home again and applying lets the button reflect the manager's current
        // state once the looper has been idled.
        manager.setSelectedId(LocationManager.ID_HOME);
        manager.apply();
        StandIn.idleUntil(() -> true);
    }

    @Test
    public void showsTheSelectedLocation() throws Exception {
        assertEquals("London", button.getLabel().getText());
        assertEquals("England", button.getSubtitleField().getText());
        // London, as a fixed home, shows no arrow.
        assertFalse(button.getArrowIcon().isVisible());

        // A geo home shows the arrow once the permission is granted
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        manager.setGeoLocationEnabled(true);
        // Paris becomes the geo home, but without the location permission the arrow stays hidden.
        manager.addFirstAutoDetectedLocation(new LocationInfo(new JSONObject("{\"id\": \"paris\", \"name\": \"Paris\", \"region\": \"France\"}")));
        changeLocations();
        assertEquals("Paris", button.getLabel().getText());
        assertFalse(button.getArrowIcon().isVisible());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        changeLocations();
        assertTrue(button.getArrowIcon().isVisible());
        assertEquals("France", button.getSubtitleField().getText());

        // The region is hidden for a geo home when the setting is off
        HostPreferences.INSTANCE.putBoolean("show_region_in_header", false);
        changeLocations();
        // The preference takes effect only when the button is next updated, which is why
        // changeLocations runs before the subtitle is checked for null.
        assertNull(button.getSubtitleField().getText());
    }

    /**
     * Sends one touch at this x with y 10 through the stage.
     */
    private void touch(int action, float x) {
        app.getView().getStage().dispatchMotionEvent(MotionEvent.obtain(0, 0, action, x, 10, 0), 0);
    }

    @Test
    public void clicksWhenReleasedOverTheButton() {
        int[] clicks = {0};
        controller.clickSignal.add(e -> clicks[0]++);
        button.setSize(200, 50);
        // startInitialSearch highlights the button, and the highlight lasts until a click.
        controller.startInitialSearch();
        assertTrue(((AlphaSkin) button.getDefaultSkin()).isHighlighted());
        touch(MotionEvent.ACTION_DOWN, 10);
        // Down at x 10 and up at x 500, outside the 200-wide button, gives no click and keeps the
        // highlight. Down and up at x 10 and 20 count one click and clear it.
        touch(MotionEvent.ACTION_UP, 500);
        assertEquals(0, clicks[0]);
        assertTrue(((AlphaSkin) button.getDefaultSkin()).isHighlighted());
        touch(MotionEvent.ACTION_DOWN, 10);
        touch(MotionEvent.ACTION_UP, 20);
        assertEquals(1, clicks[0]);
        assertFalse(((AlphaSkin) button.getDefaultSkin()).isHighlighted());
    }
}
