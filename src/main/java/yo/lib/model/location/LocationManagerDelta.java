/*
 * Flags LocationManager collects until apply(): all on selection, home otherwise.
 */
package yo.lib.model.location;

public class LocationManagerDelta {
    public boolean all;
    public boolean home;
}
