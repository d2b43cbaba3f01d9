package rs.lib.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import rs.lib.c.EarthPosition;
import rs.lib.c.SunMoonStateComputer;

public class TimeTest {
    // 2024-06-21 00:00 GMT
    private static final long DAY = 1718928000000L;

    @Test
    public void dayAndHourArithmetic() {
        long t = DAY + 13 * TimeUtil.HOUR_MS + 59 * 60000L;
        assertEquals(13, TimeUtil.getHour(t));
        assertEquals(DAY / 3600000L + 13, TimeUtil.getHourIndex(t));
        assertEquals(DAY, TimeUtil.trimToDay(t));
        // New York at GMT-4: 13:59 GMT is 09:59 local, 03:00 GMT is 23:00 of the day before
        assertEquals(9, TimeUtil.getHour(TimeUtil.gmtToLocal(t, -4f)));
        assertEquals(-1, TimeUtil.getDayDelta(TimeUtil.gmtToLocal(DAY + 3 * TimeUtil.HOUR_MS, -4f), DAY));
        assertEquals(t, TimeUtil.localToGmt(TimeUtil.gmtToLocal(t, 5.5f), 5.5f));
        // Before the epoch, days and hours still floor
        assertEquals(23, TimeUtil.getHour(-1));
        assertEquals(-1, TimeUtil.getDayDelta(-1, 0));
        assertTrue(TimeUtil.isNaN(0));
        assertEquals("2024-06-21T13:59:00Z", TimeUtil.formatIso(t));
    }

    @Test
    public void sunIsUpAtNoonAndDownAtMidnight() {
        SunMoonStateComputer c = new SunMoonStateComputer();
        EarthPosition london = new EarthPosition(51.5, -0.13);
        c.setGmt(DAY + 12 * TimeUtil.HOUR_MS);
        // At the June solstice the noon sun stands about 62 degrees above London
        assertEquals(62, c.getSunPosition(london).elevation, 1.5);
        c.setGmt(DAY);
        assertTrue(c.getSunPosition(london).elevation < 0);
        // Sydney, where it is winter and the time is ten hours ahead
        EarthPosition sydney = new EarthPosition(-33.87, 151.2);
        c.setGmt(DAY + 2 * TimeUtil.HOUR_MS);
        assertTrue(c.getSunPosition(sydney).elevation > 25);
        c.setGmt(DAY + 14 * TimeUtil.HOUR_MS);
        assertFalse(c.getSunPosition(sydney).elevation > 0);
    }
}
