/*
 * Same no-argument lookup as Localization, through rs.lib.k.Localizer.
 */
package rs.lib.locale;

public class RsLocale {
    public static String get(String key) {
        return rs.lib.k.Localizer.get(key);
    }
}
