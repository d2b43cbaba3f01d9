package rs.lib.util;

import rs.lib.Log;

/**
 * Reports a state that should not occur; the caller goes on.
 */
public class Assertions {
    public static void assertTrue(boolean value, String message) {
        if (!value) Log.error(new IllegalStateException(message));
    }

    public static void assertFalse(boolean value, String message) {
        assertTrue(!value, message);
    }
}
