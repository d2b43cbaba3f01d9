/*
 * Global switches, developer, test and debug, false until some code sets them.
 */
package rs.lib.core;

public class RsFlags {
    public static boolean developer = false;
    public static boolean test = false;
    public static boolean debug = false;
}
