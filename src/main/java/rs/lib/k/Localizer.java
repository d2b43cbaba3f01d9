package rs.lib.k;

/**
 * Translates the app's English texts. With no translation data loaded the key is the English text
 * itself; each {i} in it is replaced by the i-th argument.
 */
public class Localizer {
    public static String get(String key, Object... args) {
        if (key == null) return null;
        String s = key;
        for (int i = 0; i < args.length; i++) {
            s = s.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return s;
    }
}
