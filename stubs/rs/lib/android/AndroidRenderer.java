// Stand-in for the GL engine, which is not rebuilt: the renderer with its texture atlas; it draws nothing.
package rs.lib.android;

import rs.lib.core.display.Renderer;
import rs.lib.pixi.Texture;

public class AndroidRenderer extends Renderer {
    /**
     * The atlas has a texture of every name here.
     */
    public Texture getTexture(String name) {
        return new Texture(name);
    }
}
