/*
 * Writes tagged messages through Log as "tag: text" debug lines, dropped unless Log.debugEnabled
 * is set.
 */
package rs.lib;

public class Logger {
    public static void log(String tag, String format, Object... args) {
        // With no args the format is printed as is, so a lone % cannot make String.format throw.
        Log.debug(tag + ": " + (args.length == 0 ? format : String.format(format, args)));
    }

    public static void logf(String tag, String format, Object... args) {
        log(tag, format, args);
    }

    public static void logInfo(String tag, String message) {
        log(tag, message);
    }

    public static void error(String message) {
        Log.error(message);
    }

    public static void logException(Throwable e) {
        Log.error(e);
    }
}
