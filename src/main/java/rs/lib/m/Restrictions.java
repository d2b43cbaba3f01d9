package rs.lib.m;

/**
 * Whether the app runs restricted, keeping quiet about weather that has expired. Nothing restricts
 * it yet.
 */
public class Restrictions {
    public static boolean isActive() {
        return false;
    }
}
