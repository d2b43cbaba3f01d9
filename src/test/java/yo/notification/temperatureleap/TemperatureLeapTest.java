/*
 * Checks the temperature leap notification from end to end: the check alarm, the unique work named
 * "temperature_change_check" that loads the home's weather, notification 33 with its cancel alarm,
 * and the texts and colours from TemperatureLeapBuilder. Each test gets a StandIn, a WorkManager
 * running on a SynchronousExecutor, and Robolectric shadows of the alarm and notification
 * managers. setHome picks the home's local hour through its time zone, and putWeather writes the
 * files the work downloads. runCheck fires the check alarm, lets the queued works run and idles
 * the main looper. RsFlags.developer is reset after each test because forceCheck depends on it.
 */
package yo.notification.temperatureleap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import rs.lib.core.RsFlags;
import rs.lib.time.TimeUtil;
import yo.app.R;
import yo.host.Host;
import yo.host.model.options.NotificationOptions;
import yo.host.model.options.PreferenceStore;
import yo.lib.model.StandIn;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationTest;

@RunWith(RobolectricTestRunner.class)
public class TemperatureLeapTest {
    private static final long HOUR = TimeUtil.HOUR_MS;
    /**
     * The colour expected when a change gets neither the warm colour nor the cold one.
     */
    private static final int NEUTRAL = Color.parseColor("#8b9faf");
    private final Context context = RuntimeEnvironment.getApplication();
    private StandIn standIn;
    private TemperatureLeapNotificationController controller;
    private ShadowAlarmManager alarms;
    private NotificationManager nm;
    private ShadowNotificationManager notifications;
    /**
     * setHome sets this value and one test moves it. alarmHour reads alarm times in this zone.
     */
    private float timeZone;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        controller = Host.geti().getTemperatureLeapController();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(nm);
    }

    @After
    public void tearDown() {
        standIn.server.stop();
        RsFlags.developer = false;
    }

    /**
     * The home gets a time zone in which it is half past the hour now, and had no check today.
     */
    private void setHome(int hour) throws Exception {
        long now = TimeUtil.getCurrentGmt();
        // For example, at 09:12 GMT with hour 14, the result is 14 + 0.5 − 9.2 = 5.3, a zone in
        // which it is 14:30 locally.
        timeZone = hour + 0.5f - (now - TimeUtil.trimToDay(now)) / (float) HOUR;
        uncheck();
        Host.geti().model.getLocationManager().setFixedHome(LocationTest.info("home", "Home", 50, 10, timeZone));
        Host.geti().model.getLocationManager().apply();
    }

    private static void uncheck() {
        // Setting the last check exactly one day before now means the controller sees no check
        // today.
        PreferenceStore.setLong("lastTemperatureLeapCheckGmt", TimeUtil.getCurrentGmt() - TimeUtil.DAY_MS);
    }

    private void putWeather(float today, float tomorrow) throws Exception {
        long t = TimeUtil.getHourIndex(TimeUtil.getCurrentGmt()) * HOUR - HOUR;
        // Records of other weather have other update times
        String updated = TimeUtil.formatIso(t - (long) tomorrow * 60000);
        standIn.put("weather/home/current-foreca.json", new JSONObject().put("weather", weather(today).put("updateTime", updated)).toString());
        JSONArray intervals = new JSONArray();
        // There are two 20-hour intervals from t: t to t+20h holds today's temperature, and t+20h
        // to t+40h holds tomorrow's.
        for (int i = 0; i < 2; i++) {
            intervals.put(new JSONObject().put("start", TimeUtil.formatIso(t + i * 20 * HOUR)).put("end", TimeUtil.formatIso(t + (i + 1) * 20 * HOUR))
                    .put("weather", weather(i == 0 ? today : tomorrow)));
        }
        standIn.put("weather/home/forecast-foreca.json", new JSONObject().put("updateTime", updated).put("intervals", intervals).toString());
    }

    /**
     * A weather with this temperature, or with none for NaN.
     */
    private static JSONObject weather(float temperature) throws Exception {
        // putOpt skips a null value, so NaN gives an object with no temperature key.
        return new JSONObject().putOpt("temperature", Float.isNaN(temperature) ? null : temperature);
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms are matched by the class name of the component in their saved intent. The
            // first match is returned, or null when none is scheduled.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return alarm;
        }
        return null;
    }

    /**
     * The alarm's local time at the home, in hours from the start of today there.
     */
    private double alarmHour(Class<?> receiver) {
        long local = TimeUtil.gmtToLocal(alarm(receiver).triggerAtTime, timeZone);
        // The trigger time is taken to the home's local time and the start of today there is
        // subtracted, so 14:30 tomorrow gives 38.5.
        return (local - TimeUtil.trimToDay(TimeUtil.getLocalTime(timeZone))) / (double) HOUR;
    }

    private void assertCheckTomorrow() {
        double hour = alarmHour(CheckAlarmReceiver.class);
        // 13:00 to 15:00 tomorrow is 37 to 39 hours from the start of today. The hour is used as
        // the failure message.
        assertTrue(hour + "", hour >= 24 + 13 && hour <= 24 + 15);
    }

    private List<WorkInfo> works() throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork("temperature_change_check").get();
    }

    /**
     * The check alarm goes off, and the work that it queues runs, with a network, until done.
     */
    private void runCheck(BooleanSupplier done) throws Exception {
        alarms.fireAlarm(alarm(CheckAlarmReceiver.class));
        runWorks(done);
    }

    /**
     * The queued work runs, with a network, until done.
     */
    private void runWorks(BooleanSupplier done) throws Exception {
        // The check is expected to queue two works, and they must exist before the driver can mark
        // their constraints and delays as met by id.
        StandIn.idleUntil(() -> call(() -> works().size() == 2));
        for (WorkInfo work : works()) {
            WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());
            WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(work.getId());
        }
        StandIn.idleUntil(done);
        // What the work posted to the main thread before it ended
        StandIn.idleUntil(() -> true);
    }

    private boolean worksFinished() {
        // The checked exception from the future is wrapped so the lookup fits a BooleanSupplier.
        return call(() -> works().stream().allMatch(work -> work.getState().isFinished()));
    }

    private void runCheck() throws Exception {
        runCheck(this::worksFinished);
    }

    private interface Call {
        boolean call() throws Exception;
    }

    private static boolean call(Call call) {
        try {
            return call.call();
        } catch (Exception e) {
            // Any exception is rethrown unchecked, so a failing lookup ends a poll with an error
            // rather than being read as false.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void startSchedulesTheCheckFrom13To15LocalTime() throws Exception {
        setHome(10);
        // With the home at 10:30 and no check today, a fresh controller's start is expected to
        // schedule the check between 13:00 and 15:00 today.
        new TemperatureLeapNotificationController(context).start();
        double hour = alarmHour(CheckAlarmReceiver.class);
        assertTrue(hour + "", hour >= 13 && hour <= 15);

        // The check ran today: tomorrow
        PreferenceStore.setLong("lastTemperatureLeapCheckGmt", TimeUtil.getCurrentGmt());
        new TemperatureLeapNotificationController(context).start();
        assertCheckTomorrow();
    }

    @Test
    public void aLeapShowsTheNotificationUntil1AmASmallChangeNone() throws Exception {
        setHome(14);
        // 10 to 26 is a rise of 16.
        putWeather(10, 26);
        runCheck();
        Notification notification = notifications.getNotification(33);
        assertEquals("Warming expected tomorrow", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("About 26\u00b0 C", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The custom content view is inflated into a parent so its icon can be checked for the
        // rise badge and the warm tint.
        ImageView icon = notification.contentView.apply(context, new FrameLayout(context)).findViewById(R.id.icon);
        assertEquals(R.drawable.ic_tem_rise_notification, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#e88f5f"), PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());
        // The cancel alarm is expected at exactly 01:00 tomorrow local time, which is hour 25.
        assertEquals(24 + 1, alarmHour(CancelNotificationReceiver.class), 0);
        assertCheckTomorrow();

        nm.cancel(33);
        // 10 to 16 is a rise of only 6. uncheck clears the day's check so that the alarm's work
        // runs again.
        putWeather(10, 16);
        uncheck();
        runCheck();
        assertNull(notifications.getNotification(33));
        assertCheckTomorrow();
    }

    @Test
    public void theNotificationGoesAt1AmOrWhenTheOptionIsTurnedOff() throws Exception {
        setHome(10);
        Notification notification = new Notification.Builder(context, "c").setSmallIcon(R.drawable.ic_tem_rise).build();
        nm.notify(33, notification);
        // The cancel broadcast is expected to remove whatever is posted under id 33.
        context.sendBroadcast(new Intent(context, CancelNotificationReceiver.class));
        StandIn.idleUntil(() -> notifications.getNotification(33) == null);

        nm.notify(33, notification);
        // onCheckAlarm queues the two works directly, without an alarm being fired.
        controller.onCheckAlarm();
        assertEquals(2, works().size());
        // Turning the option off is expected to remove the notification and the check alarm and to
        // cancel both works.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(NotificationOptions.TEMPERATURE_LEAP, false).apply();
        assertNull(notifications.getNotification(33));
        assertNull(alarm(CheckAlarmReceiver.class));
        assertTrue(works().stream().allMatch(work -> work.getState() == WorkInfo.State.CANCELLED));
    }

    private void deleteWeather() {
        // The home's weather files are removed from the server's data folder, so later downloads
        // find nothing.
        for (File record : new File(standIn.dataDir, "weather/home").listFiles()) record.delete();
    }

    @Test
    public void aFailedWeatherUpdateChecksAgainAnHourLater() throws Exception {
        // The home holds weather with a leap, then the server has none: nothing is checked on the old weather
        setHome(14);
        putWeather(10, 17);
        Location home = controller.getLocation();
        // 10 to 17 is a leap of 7. The weather is loaded into the home first, so it holds that
        // leap before the files are deleted.
        home.weather.loadWeather(true);
        StandIn.idleUntil(() -> home.weather.current.have() && home.weather.forecast.have());
        deleteWeather();
        runCheck();
        // The home was at 14:30, so the retry an hour later is hour 15.5. The tolerance of 0.02 h,
        // 72 seconds, allows for the time the test takes.
        assertEquals(14.5 + 1, alarmHour(CheckAlarmReceiver.class), 0.02);
        assertNull(notifications.getNotification(33));

        // An hour later, past the check hours, the weather has a leap of the threshold: it is checked, then daily again
        putWeather(10, 3);
        // Moving the zone one hour on puts the home at 15:30. Replacing the collection's entry
        // lets the home pick up the new zone.
        timeZone += 1;
        LocationInfoCollection.geti().put(LocationTest.info("home", "Home", 50, 10, timeZone));
        runCheck();
        assertEquals("Cooling expected tomorrow", notifications.getNotification(33).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertCheckTomorrow();

        // Without a network the update is retried
        deleteWeather();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // runCheck polls until a work has run once and is enqueued again, with a run attempt count
        // of 1.
        runCheck(() -> call(() -> works().stream().anyMatch(work -> work.getRunAttemptCount() == 1 && work.getState() == WorkInfo.State.ENQUEUED)));
    }

    @Test
    public void weatherWithoutTomorrowsTemperatureIsCheckedAgainAnHourLater() throws Exception {
        setHome(14);
        putWeather(10, Float.NaN);
        runCheck();
        // Without tomorrow's temperature the check is expected at 15:30, an hour after the run.
        assertEquals(14.5 + 1, alarmHour(CheckAlarmReceiver.class), 0.02);
    }

    @Test
    public void forceCheckIsForDevelopersOnly() throws Exception {
        setHome(10);
        // forceCheck queues nothing until RsFlags.developer is set, and then it queues the two
        // works.
        controller.forceCheck();
        assertTrue(works().isEmpty());
        RsFlags.developer = true;
        controller.forceCheck();
        assertEquals(2, works().size());

        // Without a leap the daily check stays as it was, and the check hours hold again
        ShadowAlarmManager.ScheduledAlarm daily = alarm(CheckAlarmReceiver.class);
        putWeather(10, 12);
        runWorks(this::worksFinished);
        // The alarm object is the same after the forced run, so a change of 2 is expected not to
        // reschedule it. At 10:30 the check hours have not begun, so shouldCheckNow is false.
        assertSame(daily, alarm(CheckAlarmReceiver.class));
        assertFalse(controller.shouldCheckNow());
    }

    private static NotificationData build(float today, float tomorrow) {
        TemperatureLeapBuilder builder = new TemperatureLeapBuilder();
        builder.setTodayTemp(today);
        builder.setTomorrowTemp(tomorrow);
        return builder.build();
    }

    @Test
    public void builderTextsBadgesAndColours() {
        NotificationData data = build(5, -1);
        assertEquals("Cooling expected tomorrow", data.getTopText());
        // Here the bottom text is expected to end in "?", where a notification from a real check
        // shows "C".
        assertEquals("About -1\u00b0 ?", data.getBottomText());
        assertEquals(R.drawable.ic_tem_fall, data.getIconRes());
        assertEquals(R.drawable.ic_tem_fall_notification, data.getBadgeRes());
        assertEquals(Color.parseColor("#54a0c7"), data.getColor());
        // Cold needs a fall to below 0
        assertEquals(NEUTRAL, build(5, 0).getColor());

        // A rise of exactly 5 is expected to get the warm colour, while a rise of 4.9 stays
        // neutral.
        data = build(20, 25);
        assertEquals("Warming expected tomorrow", data.getTopText());
        assertEquals(R.drawable.ic_tem_rise, data.getIconRes());
        assertEquals(R.drawable.ic_tem_rise_notification, data.getBadgeRes());
        assertEquals(Color.parseColor("#e88f5f"), data.getColor());
        assertEquals(NEUTRAL, build(20, 24.9f).getColor());
        // No change counts as a rise
        assertEquals(R.drawable.ic_tem_rise_notification, build(10, 10).getBadgeRes());
        assertEquals(NEUTRAL, build(10, 10).getColor());
    }

    @Test
    public void exceedsThresholdComparesRoundedTemperatures() {
        TemperatureLeapNotificationController.Companion c = TemperatureLeapNotificationController.Companion;
        // These expectations match halves rounding up. 16.4 rounds to 16, a change of 6. 9.5 and
        // 2.5 round to 10 and 3, a change of 7. 10.4 and 3.5 round to 10 and 4, a change of 6.
        assertTrue(c.exceedsThreshold(10, 17, 7));
        assertTrue(c.exceedsThreshold(17, 10, 7));
        assertFalse(c.exceedsThreshold(10, 16.4f, 7));
        assertTrue(c.exceedsThreshold(9.5f, 2.5f, 7));
        assertFalse(c.exceedsThreshold(10.4f, 3.5f, 7));
    }
}
