/*
 * Global switches, debug and showToasts, false until some code sets them.
 */
package rs.lib.core;

public class DebugFlags {
    public static boolean debug = false;
    public static boolean showToasts = false;
}
