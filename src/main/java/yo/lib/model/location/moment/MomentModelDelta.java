package yo.lib.model.location.moment;

/**
 * What changed in a MomentModel: everything (the location switched), or its weather.
 */
public class MomentModelDelta {
    public boolean all;
    public boolean weather;
}
