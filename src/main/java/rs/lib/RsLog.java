/*
 * Forwards to Logger and Log; reportError writes a single error line, "message, details".
 */
package rs.lib;

public class RsLog {
    public static void log(String tag, String format, Object... args) {
        Logger.log(tag, format, args);
    }

    public static void error(String message) {
        Log.error(message);
    }

    public static void reportError(String message, String details) {
        Log.error(message + ", " + details);
    }
}
