package rs.lib.c;

/**
 * A place on the earth, in degrees; north and east are positive.
 */
public class EarthPosition {
    public final double latitude;
    public final double longitude;

    public EarthPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
