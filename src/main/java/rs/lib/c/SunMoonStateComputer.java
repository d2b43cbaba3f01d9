package rs.lib.c;

/**
 * Computes where the sun stands for a GMT time, from its ecliptic longitude and the sidereal time
 * (accurate to about a degree, enough to tell day from night).
 */
public class SunMoonStateComputer {
    public static class SunPosition {
        /**
         * Degrees above the horizon; below 0 is night.
         */
        public double elevation;
    }

    private long myGmt;
    private final SunPosition mySunPosition = new SunPosition();

    public void setGmt(long gmt) {
        myGmt = gmt;
    }

    public SunPosition getSunPosition(EarthPosition position) {
        // Days since J2000.0, 2000-01-01 12:00 GMT.
        double d = myGmt / 86400000.0 - 10957.5;
        double g = Math.toRadians(357.529 + 0.98560028 * d);
        double q = 280.459 + 0.98564736 * d;
        double longitude = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double obliquity = Math.toRadians(23.439 - 0.00000036 * d);
        double rightAscension = Math.atan2(Math.cos(obliquity) * Math.sin(longitude), Math.cos(longitude));
        double declination = Math.asin(Math.sin(obliquity) * Math.sin(longitude));
        double siderealDegrees = (18.697374558 + 24.06570982441908 * d) * 15 + position.longitude;
        double hourAngle = Math.toRadians(siderealDegrees) - rightAscension;
        double latitude = Math.toRadians(position.latitude);
        double sinElevation = Math.sin(latitude) * Math.sin(declination) + Math.cos(latitude) * Math.cos(declination) * Math.cos(hourAngle);
        mySunPosition.elevation = Math.toDegrees(Math.asin(sinElevation));
        return mySunPosition;
    }
}
