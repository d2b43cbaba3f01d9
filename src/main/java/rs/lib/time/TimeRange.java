/*
 * Two mutable ms times; toString prints both as GMT ISO, 0 as 1970-01-01T00:00:00Z.
 */
package rs.lib.time;

public class TimeRange {
    public long start;
    public long end;

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        return TimeUtil.formatIso(start) + " - " + TimeUtil.formatIso(end);
    }
}
