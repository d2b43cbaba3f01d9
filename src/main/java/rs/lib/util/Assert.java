/*
 * A false value is logged as an error, not thrown.
 */
package rs.lib.util;

public class Assert {
    public static void check(boolean value, String message) {
        Assertions.assertTrue(value, message);
    }
}
