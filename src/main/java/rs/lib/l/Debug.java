/*
 * Global flags, enabled and test, false until some code sets them.
 */
package rs.lib.l;

public class Debug {
    public static boolean enabled = false;
    public static boolean test = false;
}
