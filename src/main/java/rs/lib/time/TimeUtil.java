package rs.lib.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times are ms since the epoch. A local time is the GMT time shifted by the time zone, a float
 * offset in hours, and is read as if it were GMT. 0 stands for a missing time.
 */
public class TimeUtil {
    public static final long HOUR_MS = 3600000L;
    public static final long DAY_MS = 24 * HOUR_MS;

    public static long getCurrentGmt() {
        return System.currentTimeMillis();
    }

    public static boolean isNaN(long time) {
        return time == 0;
    }

    /**
     * Whole hours since the epoch.
     */
    public static long getHourIndex(long time) {
        return Math.floorDiv(time, HOUR_MS);
    }

    public static long getDayIndex(long time) {
        return Math.floorDiv(time, DAY_MS);
    }

    /**
     * Hour of the day, 0 to 23.
     */
    public static int getHour(long time) {
        return (int) (getHourIndex(time) - getDayIndex(time) * 24);
    }

    public static long trimToDay(long time) {
        return getDayIndex(time) * DAY_MS;
    }

    public static long gmtToLocal(long gmt, float timeZone) {
        return gmt + (long) (timeZone * HOUR_MS);
    }

    public static long localToGmt(long local, float timeZone) {
        return local - (long) (timeZone * HOUR_MS);
    }

    public static long getLocalTime(float timeZone) {
        return gmtToLocal(getCurrentGmt(), timeZone);
    }

    /**
     * The day index of x less that of y.
     */
    public static long getDayDelta(long x, long y) {
        return getDayIndex(x) - getDayIndex(y);
    }

    public static String format(long time) {
        return formatPattern(time, "yyyy-MM-dd HH:mm:ss");
    }

    public static String formatIso(long time) {
        return formatPattern(time, "yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    public static String formatDuration(long ms) {
        long s = ms / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static String formatPattern(long time, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(time));
    }
}
