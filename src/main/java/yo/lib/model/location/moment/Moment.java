package yo.lib.model.location.moment;

/**
 * The moment whose weather a MomentModel shows. Only the live moment, now, is shown so far.
 */
public class Moment {
    public boolean isLive() {
        return true;
    }
}
