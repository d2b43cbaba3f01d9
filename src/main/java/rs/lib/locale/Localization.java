/*
 * Looks up key, without arguments, through rs.lib.k.Localizer.
 */
package rs.lib.locale;

public class Localization {
    public static String get(String key) {
        return rs.lib.k.Localizer.get(key);
    }
}
