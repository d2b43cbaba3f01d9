/*
 * Tests WeatherStatePanel under Robolectric. Each test serves or caches a weather record for
 * London, shows the panel for a selected Location on a fresh AndroidStage, and drives the main
 * looper. It then checks the first row's label, how long the panel stays visible, what taps do and
 * which signals fire. actions collects the onAction and onErrorAction signals, and looper is the
 * main looper's shadow, used to step through tasks and time.
 */
package yo.lib.gl.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import rs.lib.android.AndroidRenderer;
import rs.lib.android.AndroidStage;
import rs.lib.gl.f.Button;
import rs.lib.l.e.TaskEvent;
import rs.lib.pixi.Container;
import rs.lib.time.TimeUtil;
import yo.activity.MainActivity;
import yo.host.Host;
import yo.lib.model.StandIn;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationTest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.cache.WeatherCacheRecord;

@RunWith(RobolectricTestRunner.class)
public class WeatherStatePanelTest {
    private static final long MINUTE = 60000L;
    private final List<String> actions = new ArrayList<>();
    private StandIn standIn;
    private ShadowLooper looper;
    private Location location;
    private AndroidStage stage;
    private WeatherStatePanel panel;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        looper = shadowOf(Looper.getMainLooper());
        location = new Location(new LocationManager(), "test");
    }

    @After
    public void tearDown() {
        standIn.server.stop();
    }

    private static JSONObject london() throws Exception {
        return LocationTest.info("london", "London", 51.5, -0.13, 0).getJson();
    }

    /**
     * Builds a foreca record with temperature 10 whose updateTime is minutesAgo before now, so
     * record(5) reads as "Updated 5 min ago".
     */
    private static JSONObject record(long minutesAgo) throws Exception {
        return new JSONObject().put("provider", "foreca").put("weather", new JSONObject().put("temperature", 10)
                .put("updateTime", TimeUtil.formatIso(TimeUtil.getCurrentGmt() - minutesAgo * MINUTE)));
    }

    /**
     * Selects London with this info and shows a 200 x 100 panel over it on a stage.
     */
    private void show(JSONObject info) throws Exception {
        // The info goes into the shared LocationInfoCollection before select. The wait makes sure
        // the location holds it before the panel's MomentModel is built.
        LocationInfoCollection.geti().put(new LocationInfo(info));
        location.select("london");
        StandIn.idleUntil(() -> location.getInfo() != null);
        panel = new WeatherStatePanel(new MomentModel(location));
        panel.setSize(200, 100);
        panel.onAction.add(e -> actions.add("action"));
        panel.onErrorAction.add(e -> actions.add("error"));
        // The stage is created after the panel is set up, and looper.idle runs the work queued by
        // adding the panel to it.
        stage = new AndroidStage(new AndroidRenderer());
        stage.addChild(panel);
        looper.idle();
    }

    private Button part(int index) {
        // part returns a direct child of the panel's content. row returns a child of the content's
        // first child, whose first button carries the status label read by label.
        return (Button) panel.getContent().getChildren().get(index);
    }

    private Button row(int index) {
        return (Button) ((Container) panel.getContent().getChildren().get(0)).getChildren().get(index);
    }

    private String label() {
        return row(0).getLabel().getText();
    }

    /**
     * A tap is a down followed by an up at the same point.
     */
    private void tap(float x, float y) {
        stage.dispatchMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0), 0);
        stage.dispatchMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0), 0);
    }

    private void waitForLoads() throws InterruptedException {
        // Loading is over once the location's weather has no running task.
        StandIn.idleUntil(() -> location.weather.getWeatherTask() == null);
    }

    /**
     * Shown for this long, then faded out.
     */
    private void assertShownFor(long ms) {
        // For 1000 ms, the panel must still be visible at 900 ms and hidden, with target alpha 0,
        // at 1100 ms.
        looper.idleFor(Duration.ofMillis(ms - 100));
        assertTrue(panel.isVisible());
        looper.idleFor(Duration.ofMillis(200));
        assertFalse(panel.isVisible());
        assertEquals(0, panel.getTargetAlpha(), 0);
    }

    @Test
    public void loadThenUpdateTimeForASecondOrThreeAfterAManualReload() throws Exception {
        standIn.put("weather/london/current-foreca.json", record(5).toString());
        show(london());
        // loadWeather(false) is an automatic load, after which the panel stays for one second. The
        // reload with true below keeps it for three.
        location.weather.current.loadWeather(false);
        // The panel's job after the launch runs before the one after the download, whatever ran first
        for (int i = 0; i < 20 && !"Updating weather...".equals(label()); i++) looper.runOneTask();
        assertEquals("Updating weather...", label());
        assertTrue(panel.isVisible());
        waitForLoads();
        assertEquals("Updated 5 min ago", label());
        assertShownFor(1000);

        location.weather.loadWeather(true);
        waitForLoads();
        // The reload gets the same record, so the label still says 5 min.
        assertEquals("Updated 5 min ago", label());
        assertShownFor(3000);

        // Added to the stage while a load runs, the panel shows that load
        stage.removeChild(panel);
        location.weather.loadWeather(true);
        stage.addChild(panel);
        for (int i = 0; i < 20 && !"Updating weather...".equals(label()); i++) looper.runOneTask();
        assertEquals("Updating weather...", label());
        waitForLoads();
    }

    @Test
    public void theLaunchLoadShowsOnTheMainScreen() throws Exception {
        standIn.put("weather/london/current-foreca.json", record(5).toString());
        LocationManager manager = Host.geti().model.getLocationManager();
        manager.setFixedHome(new LocationInfo(london()));
        manager.apply();
        // create() alone is enough for the app to exist here. The panel is the stage's second
        // child.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        panel = (WeatherStatePanel) activity.getApp().getView().getStage().getChildren().get(1);
        for (int i = 0; i < 20 && !"Updating weather...".equals(label()); i++) looper.runOneTask();
        assertEquals("Updating weather...", label());
        StandIn.idleUntil(() -> "Updated 5 min ago".equals(label()));
    }

    @Test
    public void errorWithReloadThenNoWeatherOrNoConnection() throws Exception {
        // The served file holds an error object; its message becomes the label and row 1 becomes
        // visible.
        standIn.put("weather/london/current-foreca.json", new JSONObject()
                .put("error", new JSONObject().put("id", "stationDown").put("message", "Station down")).toString());
        show(london());
        location.weather.current.loadWeather(false);
        waitForLoads();
        assertEquals("Station down", label());
        assertTrue(row(1).isVisible());

        // The reload button, where it lies at the panel's corner, reloads manually
        List<Boolean> manual = new ArrayList<>();
        WeatherManager.geti().onNewTask.add(e -> manual.add(((WeatherLoadTask) ((TaskEvent) e).getTask()).getRequest().manual));
        tap(10, 10);
        looper.idle();
        // The one tap at the corner starts two load tasks, both marked manual.
        assertEquals(List.of(true, true), manual);
        waitForLoads();

        // A tap beside it, while editable, is the error action
        panel.setEditable(true);
        tap(150, 50);
        assertEquals(List.of("error"), actions);

        // After 3 seconds of looper time the label reads No weather. Then, with no active network,
        // update() shows No connection and hides row 1.
        looper.idleFor(Duration.ofSeconds(3));
        assertEquals("No weather", label());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        panel.update();
        assertEquals("No connection", label());
        assertFalse(row(1).isVisible());
    }

    @Test
    public void expiredWeatherWithItsStationThenChangeForAPersonalStation() throws Exception {
        // The record goes straight into the cache with an updateTime 240 minutes old, so it counts
        // as expired without any download.
        WeatherCacheRecord record = WeatherCacheRecord.create("london", "current", "foreca");
        record.readWeatherJson(record(240));
        WeatherManager.geti().getCache().putRecord("foreca", record);
        show(london().put("station", new JSONObject().put("id", "icao:EGLL").put("name", "Heathrow")));
        StandIn.idleUntil(() -> label().equals("Weather expired"));
        // For an icao: station the second line shows Airport, the code and the name, while part 1
        // stays hidden.
        assertEquals("Airport EGLL - Heathrow\nUpdated 240 min ago", part(2).getLabel().getText());
        assertFalse(part(1).isVisible());

        // A personal station whose weather has expired is out of order, and a tap offers the change
        LocationInfoCollection.geti().put(new LocationInfo(london()
                .put("station", new JSONObject().put("id", "pws:G1").put("name", "Garden").put("pws", true))));
        StandIn.idleUntil(() -> label().equals("Station is out of order"));
        assertEquals("G1 - Garden\nUpdated 240 min ago", part(2).getLabel().getText());
        assertTrue(part(1).isVisible());
        panel.setEditable(true);
        // With editable on, the tap at 150, 50 fires onAction, not onErrorAction.
        tap(150, 50);
        assertEquals(List.of("action"), actions);
    }
}
