package yo.lib.model.location.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.time.TimeUtil;
import yo.lib.model.StandIn;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationTest;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheRecord;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    private static final long HOUR = TimeUtil.HOUR_MS;
    private static final long MINUTE = 60000L;
    // The start of the hour before this one
    private final long t = TimeUtil.getHourIndex(TimeUtil.getCurrentGmt()) * HOUR - HOUR;
    private StandIn standIn;
    private Location location;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        LocationInfoCollection.geti().put(LocationTest.info("london", "London", 51.5, -0.13, 0));
        // The Location starts with nothing selected, so weather loads only once a test selects
        // "london".
        location = new Location(new LocationManager(), "test");
    }

    @After
    public void tearDown() {
        standIn.server.stop();
    }

    private static String iso(long time) {
        return TimeUtil.formatIso(time);
    }

    private static JSONObject current(float temperature, long updateTime) throws Exception {
        // The weather sits under "weather" with the provider name beside it, which is the shape
        // the cache record reads through readWeatherJson.
        return new JSONObject().put("provider", "foreca").put("weather", new JSONObject()
                .put("temperature", temperature).put("visibility", 9000).put("updateTime", iso(updateTime)));
    }

    /**
     * A forecast of back to back intervals from start, each {length ms, temperature}.
     */
    private static JSONObject forecast(long start, long finish, long[][] intervals) throws Exception {
        JSONArray array = new JSONArray();
        for (long[] interval : intervals) {
            // With {{HOUR, 10}, {2 * HOUR, 14}} from t, the first interval runs from t to t+1h at
            // 10 and the second from t+1h to t+3h at 14.
            array.put(new JSONObject().put("start", iso(start)).put("end", iso(start + interval[0]))
                    .put("weather", new JSONObject().put("temperature", interval[1])));
            start += interval[0];
        }
        // start has been advanced through every interval, so updateTime is the end of the last
        // one, t+3h in the example.
        return new JSONObject().put("updateTime", iso(start)).put("finish", iso(finish)).put("intervals", array);
    }

    private void cache(String requestId, JSONObject json) {
        // The record is put into the cache under the "foreca" provider, so a later select finds
        // weather without any download.
        WeatherCacheRecord record = WeatherCacheRecord.create("london", requestId, "foreca");
        record.readWeatherJson(json);
        WeatherManager.geti().getCache().putRecord("foreca", record);
    }

    private CurrentWeather selectWithCurrent(JSONObject cached) throws Exception {
        cache("current", cached);
        location.select("london");
        // Polling is needed because the selection and the cache read land on the main looper, not
        // in the select call.
        StandIn.idleUntil(() -> location.weather.current.have());
        return location.weather.current;
    }

    @Test
    public void currentWeatherFromTheCacheThenTheServer() throws Exception {
        long updated = TimeUtil.getCurrentGmt() - HOUR;
        CurrentWeather current = selectWithCurrent(current(10, updated));
        assertEquals(10, current.weather.temperature.value, 0);
        assertEquals(updated / 1000, current.getUpdateTime() / 1000);
        // Updated an hour ago, the weather is expected not to have expired yet.
        assertFalse(current.isExpired());

        // The server now holds a newer record, updated half an hour later at 12. The forced load
        // is expected to fetch it and replace the cached 10.
        standIn.put("weather/london/current-foreca.json", current(12, updated + HOUR / 2).toString());
        WeatherLoadTask task = current.loadWeather(true);
        StandIn.idleUntil(() -> current.weather.temperature.value == 12);
        assertTrue(task.isSuccess());
    }

    @Test
    public void currentWeatherExpires() throws Exception {
        // Updated three hours and a minute ago, the weather is expected to have expired.
        CurrentWeather current = selectWithCurrent(current(10, TimeUtil.getCurrentGmt() - 3 * HOUR - MINUTE));
        assertTrue(current.isExpired());

        // A personal station's weather expires after 80 minutes
        LocationInfoCollection.geti().put(new yo.lib.model.location.LocationInfo(LocationTest.info("london", "London", 51.5, -0.13, 0)
                .getJson().put("station", new JSONObject().put("id", "pws:L1").put("pws", true))));
        StandIn.idleUntil(() -> location.getInfo().getStationInfo() != null);
        // 81 minutes old is one minute past the limit. Waiting for 11 shows that the new record
        // has reached the CurrentWeather before isExpired is asked.
        cache("current", current(11, TimeUtil.getCurrentGmt() - 81 * MINUTE));
        StandIn.idleUntil(() -> current.weather.temperature.value == 11);
        assertTrue(current.isExpired());
    }

    @Test
    public void failedDownloadLeavesThePreviousWeather() throws Exception {
        CurrentWeather current = selectWithCurrent(current(10, TimeUtil.getCurrentGmt()));
        // The server's data folder holds no current weather for London, so the forced download is
        // expected to fail. Both the CurrentWeather and the cached record should stay at 10.
        WeatherLoadTask task = current.loadWeather(true);
        StandIn.idleUntil(task::isFinished);
        assertFalse(task.isSuccess());
        assertEquals(10, current.weather.temperature.value, 0);
        assertEquals(10, ((yo.lib.model.weather.model.CurrentWeatherRecord) WeatherManager.geti().getCache()
                .findRecord(current.createRequest())).weather.temperature.value, 0);
    }

    @Test
    public void aLocationDisposedBeforeItsSelectionLandsStopsQuietly() throws Exception {
        location.select("london");
        // dispose runs before the main looper has run the selection's work. Idling once must then
        // finish without an exception.
        location.dispose();
        StandIn.idleUntil(() -> true);
    }

    private ForecastWeather loadForecast(JSONObject longterm, JSONObject nowcasting) throws Exception {
        // The longterm file is always written, and the nowcasting file only when one is given. The
        // helper then waits first for the place's info and then for the longterm range.
        standIn.put("weather/london/forecast-foreca.json", longterm.toString());
        if (nowcasting != null) {
            standIn.put("weather/london/nowcasting-foreca.json", nowcasting.toString());
        }
        location.select("london");
        StandIn.idleUntil(() -> location.getInfo() != null);
        ForecastWeather forecast = location.weather.forecast;
        forecast.loadWeather(false);
        StandIn.idleUntil(() -> forecast.getLongTermGmtRange() != null);
        return forecast;
    }

    @Test
    public void forecastWithNowcastingInFront() throws Exception {
        // finish is 18:00 on the third day after t's day.
        long finish = TimeUtil.trimToDay(t) + 3 * 24 * HOUR + 18 * HOUR;
        ForecastWeather forecast = loadForecast(
                forecast(t, finish, new long[][]{{HOUR, 10}, {2 * HOUR, 14}, {HOUR, 20}}),
                forecast(t, 0, new long[][]{{15 * MINUTE, 9}, {15 * MINUTE, 10}, {15 * MINUTE, 11}}));
        // Three nowcasting intervals, the rest of the first hour, then the longterm ones
        assertEquals(6, forecast.getForecastIntervals().size());
        // Three 15-minute nowcasting intervals starting at t end at t+45 min.
        assertEquals(t + 45 * MINUTE, forecast.getNowcastingGmtRange().end);
        // t+20 min falls in the second nowcasting interval, from t+15 min to t+30 min, which is at
        // 10.
        assertEquals(10, forecast.findForecastIntervalForGmt(t + 20 * MINUTE).getWeather().temperature.value, 0);
        // t+50 min lies in the interval that fills the rest of the first hour, from t+45 min.
        assertEquals(t + 45 * MINUTE, forecast.findForecastIntervalForGmt(t + 50 * MINUTE).getStart());
        // t+2h30 falls in the longterm interval at 14, which runs from t+1h to t+3h.
        assertEquals(t + HOUR, forecast.findForecastIntervalForGmt(t + 2 * HOUR + 30 * MINUTE).getStart());
        // The longterm intervals add up to 1 + 2 + 1 hours and so end at t+4h, which leaves
        // nothing at t+5h.
        assertNull(forecast.findForecastIntervalForGmt(t + 5 * HOUR));
        // A quarter of the way from 14 to 20
        assertEquals(15.5, forecast.findTemperatureForGmt(t + HOUR + 30 * MINUTE), 0.001);
        // The range from t+2h to t+3h30 overlaps the interval at 14, which ends at t+3h, and the
        // one at 20.
        assertEquals(2, forecast.findForecastIntervals(t + 2 * HOUR, t + 3 * HOUR + 30 * MINUTE).size());
        // finish lies on the fourth day counting t's own day. The count drops by one when now has
        // already moved into the day after t's day.
        assertEquals(4 - TimeUtil.getDayDelta(TimeUtil.getCurrentGmt(), t), forecast.findForecastDayCount());
    }

    @Test
    public void expiredNowcastingIsDownloadedAgain() throws Exception {
        ForecastWeather forecast = loadForecast(forecast(t, 0, new long[][]{{HOUR, 10}, {HOUR, 12}}),
                forecast(t, 0, new long[][]{{15 * MINUTE, 9}}));
        // At t+1 min the nowcasting interval at 9 is expected to win over the longterm interval at
        // 10.
        assertEquals(9, forecast.findForecastIntervalForGmt(t + MINUTE).getWeather().temperature.value, 0);

        standIn.put("weather/london/nowcasting-foreca.json", forecast(t, 0, new long[][]{{15 * MINUTE, 2}}).toString());
        WeatherCacheRecord cached = WeatherManager.geti().getCache().findRecord(new WeatherRequest("london", "nowcasting", "foreca"));
        java.lang.reflect.Field downloadTime = WeatherCacheRecord.class.getDeclaredField("myDownloadTime");
        downloadTime.setAccessible(true);
        // The download time is moved back by EXPIRATION_AGE_MS through reflection, so the cached
        // nowcasting record counts as expired without any waiting.
        downloadTime.setLong(cached, TimeUtil.getCurrentGmt() - WeatherCacheRecord.EXPIRATION_AGE_MS);
        forecast.loadWeather(true);
        // Seeing the new file's temperature of 2 at t+1 min shows that the nowcasting was
        // downloaded again.
        StandIn.idleUntil(() -> forecast.findForecastIntervalForGmt(t + MINUTE).getWeather().temperature.value == 2);
    }

    @Test
    public void badIntervalsAreSkipped() throws Exception {
        // A 20 minute nowcasting interval drops the nowcasting record
        ForecastWeather forecast = loadForecast(forecast(t, 0, new long[][]{{HOUR, 10}, {HOUR, 12}}),
                forecast(t, 0, new long[][]{{15 * MINUTE, 9}, {20 * MINUTE, 10}}));
        // With the nowcasting dropped, only the two longterm hours remain, and the forecast is
        // still expected to count as present.
        assertNull(forecast.getNowcastingGmtRange());
        assertEquals(2, forecast.getForecastIntervals().size());
        assertEquals(12, forecast.findForecastIntervalForGmt(t + HOUR + MINUTE).getWeather().temperature.value, 0);
        assertTrue(forecast.have());

        // An interval that ends before it starts stops the hour grid there
        standIn.put("weather/london/forecast-foreca.json", forecast(t, 0, new long[][]{{HOUR, 10}, {-HOUR, 12}, {3 * HOUR, 14}}).toString());
        // An empty object leaves the reload with no nowcasting intervals to put in front.
        standIn.put("weather/london/nowcasting-foreca.json", "{}");
        forecast.loadWeather(true);
        // The second interval runs from t+1h back to t, so the third starts again at t and runs to
        // t+3h. t+30 min is expected to resolve to the first interval, and t+1h30 to nothing, even
        // though it lies inside the third interval's span.
        StandIn.idleUntil(() -> forecast.getForecastIntervals().size() == 3);
        assertSame(forecast.getForecastIntervals().get(0), forecast.findForecastIntervalForGmt(t + 30 * MINUTE));
        assertNull(forecast.findForecastIntervalForGmt(t + HOUR + 30 * MINUTE));
    }
}
