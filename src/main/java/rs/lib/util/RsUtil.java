/*
 * Shorthands over ObjectUtil and Assertions: a failed check is logged as an error and the call
 * returns normally.
 */
package rs.lib.util;

import android.os.Looper;

public class RsUtil {
    public static boolean equal(Object a, Object b) {
        return ObjectUtil.equal(a, b);
    }

    public static void assertFalse(boolean value, String message) {
        Assertions.assertFalse(value, message);
    }

    public static void assertNull(Object value, String message) {
        Assertions.assertTrue(value == null, message);
    }

    public static void assertMainThread() {
        // Passes only when called on the main looper's thread.
        Assertions.assertTrue(Looper.getMainLooper().getThread() == Thread.currentThread(), "Not the main thread");
    }
}
