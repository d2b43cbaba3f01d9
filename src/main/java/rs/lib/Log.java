package rs.lib;

/**
 * The library's log. Debug lines are written only while debugEnabled is set.
 */
public class Log {
    private static final String TAG = "rs";
    public static boolean debugEnabled = true;

    public static void debug(String message) {
        if (debugEnabled) android.util.Log.d(TAG, message);
    }

    public static void warning(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void error(String message) {
        android.util.Log.e(TAG, message);
    }

    public static void error(Throwable e) {
        android.util.Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
