package yo.lib.gl;

import rs.lib.android.Icon;

/**
 * The app's shared GL resources.
 */
public class YoGl {
    private static YoGl ourInstance;

    public final IconFactory iconFactory = new IconFactory();

    public static YoGl getInstance() {
        if (ourInstance == null) {
            ourInstance = new YoGl();
        }
        return ourInstance;
    }

    /**
     * Makes icons from the textures of the app's atlas, each of its own name ("pencil", "reload").
     */
    public static class IconFactory {
        public Icon create(String name) {
            return new Icon(GlRoot.getInstance().getRenderer().getTexture(name));
        }
    }
}
