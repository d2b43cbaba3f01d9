package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.gl.ui.AlphaSkin;
import yo.app.R;
import yo.app.header.HeaderView;
import yo.app.header.LocationButtonView;
import yo.host.Host;
import yo.host.PermissionsHelper;
import yo.lib.model.StandIn;
import yo.lib.model.location.LocationManager;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * Soho's cityId is london, which is why the district test expects London to be shown. Only
     * Paris carries a timeZone field.
     */
    public static final String LOCATIONS = "[{\"id\": \"london\", \"name\": \"London\", \"region\": \"England\", \"latitude\": 51.5, \"longitude\": -0.13},"
            + "{\"id\": \"paris\", \"name\": \"Paris\", \"region\": \"France\", \"timeZone\": 1, \"latitude\": 48.85, \"longitude\": 2.35},"
            + "{\"id\": \"soho\", \"name\": \"Soho\", \"cityId\": \"london\", \"latitude\": 51.51, \"longitude\": -0.13}]";
    private StandIn standIn;
    /**
     * The location id served for 127.0.0.1. A test changes it before calling startAndAnswer,
     * because that method is where ip-locations.json is written.
     */
    private String ipLocation = "london";
    private MainActivity activity;
    /**
     * Robolectric's location service, whose shadow switches providers on and off and feeds in
     * fixes.
     */
    private final android.location.LocationManager locationService = (android.location.LocationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        standIn.put("locations.json", LOCATIONS);
        shadowOf(locationService).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        standIn.server.stop();
    }

    private LocationManager manager() {
        return Host.geti().model.getLocationManager();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Starts the app, waits for the IP location and answers the permission request that Next makes.
     */
    private void startAndAnswer(int result) throws Exception {
        // Written here rather than in setUp so that a test's change of ipLocation takes effect.
        standIn.put("ip-locations.json", "{\"127.0.0.1\": \"" + ipLocation + "\"}");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.idleUntil(() -> manager().getIpLocationInfo() != null);
        assertEquals("Next", text(R.id.button));
        activity.findViewById(R.id.button).performClick();
        // Pressing Next must have requested the permissions with the controller's request code;
        // this is checked before any result is delivered.
        assertEquals(LocationOnboardingController.Companion.getRequestCode(), shadowOf(activity).getLastRequestedPermission().requestCode);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow makes later permission checks agree with the result passed
            // next. For a denial nothing is granted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsHelper.INSTANCE.getPermissions());
        }
        // The results array holds two entries, both the same answer.
        activity.onRequestPermissionsResult(LocationOnboardingController.Companion.getRequestCode(), PermissionsHelper.INSTANCE.getPermissions(), new int[]{result, result});
        StandIn.idleUntil(() -> true);
    }

    private void grantAndFindParis() throws Exception {
        startAndAnswer(PackageManager.PERMISSION_GRANTED);
        assertEquals("Finding your location...", text(R.id.top_text));
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        // The fix at 48.9, 2.4 lies next to Paris (48.85, 2.35) and far from London, so the home
        // becomes paris.
        fix.setLatitude(48.9);
        fix.setLongitude(2.4);
        shadowOf(locationService).simulateLocation(fix);
        // The app exists only once onboarding has finished, so the test waits for it before
        // reading the home.
        StandIn.idleUntil(() -> activity.getApp() != null);
        assertEquals("paris", manager().getFixedHomeId());
    }

    @Test
    public void grantedFindsTheGeoLocation() throws Exception {
        grantAndFindParis();
        assertTrue(manager().isGeoLocationEnabled());
        assertTrue(activity.getLocationOnboardingController().isFinished());
    }

    @Test
    public void deniedAsksToConfirmTheIpLocation() throws Exception {
        startAndAnswer(PackageManager.PERMISSION_DENIED);
        assertEquals("London", text(R.id.top_text));
        assertEquals("Is this your location?", text(R.id.bottom_text));
        // right_button confirms the shown IP location: London becomes the fixed home and geo
        // location stays off.
        activity.findViewById(R.id.right_button).performClick();
        StandIn.idleUntil(() -> activity.getApp() != null);
        assertEquals("london", manager().getFixedHomeId());
        assertFalse(manager().isGeoLocationEnabled());
    }

    @Test
    public void aDistrictIsConfirmedByItsCity() throws Exception {
        ipLocation = "soho";
        startAndAnswer(PackageManager.PERMISSION_DENIED);
        assertEquals("London", text(R.id.top_text));
    }

    @Test
    public void declinedIpLocationLeavesNoHomeUntilALaterLaunchFindsOne() throws Exception {
        startAndAnswer(PackageManager.PERMISSION_DENIED);
        // left_button declines the IP location, so no home is fixed, although London is still
        // selected.
        activity.findViewById(R.id.left_button).performClick();
        StandIn.idleUntil(() -> activity.getApp() != null);
        assertNull(manager().getFixedHomeId());
        // The IP location is shown, and the header asks for a search
        assertEquals("london", manager().getSelectedId());
        // The header is the stage's first child, and the location button is the header's first
        // child.
        HeaderView header = (HeaderView) activity.getApp().getView().getStage().getChildren().get(0);
        LocationButtonView button = (LocationButtonView) header.getChildren().get(0);
        StandIn.idleUntil(() -> "Tap to search for a location".equals(button.getLabel().getText()));
        assertTrue(((AlphaSkin) button.getDefaultSkin()).isHighlighted());

        // The next launch finds the geo location: the main screen shows the home
        activity.finish();
        grantAndFindParis();
        assertEquals("#home", manager().getSelectedId());
    }

    @Test
    public void failedIpLookupEndsTheOnboardingWithoutGeo() throws Exception {
        // No ip-locations.json is served in this test. With GPS and network off as well,
        // onboarding finishes with no fixed home and no app.
        shadowOf(locationService).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        shadowOf(locationService).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.idleUntil(() -> activity.getLocationOnboardingController().isFinished());
        assertNull(manager().getFixedHomeId());
        assertNull(activity.getApp());
    }
}
