/*
 * translate fills {i} placeholders from args through rs.lib.k.Localizer.get.
 */
package rs.lib.locale;

public class Localizer {
    public static String translate(String key, Object... args) {
        return rs.lib.k.Localizer.get(key, args);
    }
}
