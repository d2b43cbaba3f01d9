/*
 * Flags for what changed in a LocationInfo; LocationInfoCollection sets all.
 */
package yo.lib.model.location;

public class LocationInfoDelta {
    public boolean all;
    public boolean landscape;
}
