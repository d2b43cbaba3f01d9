/*
 * debug hands its arguments to Logger; error builds the message itself and applies String.format
 * only when arguments are given.
 */
package yo.radar.log;

import rs.lib.Log;
import rs.lib.Logger;

public class RadarLog {
    public static void debug(String tag, String format, Object... args) {
        Logger.log(tag, format, args);
    }

    public static void error(String tag, String format, Object... args) {
        Log.error(tag + ": " + (args.length == 0 ? format : String.format(format, args)));
    }
}
