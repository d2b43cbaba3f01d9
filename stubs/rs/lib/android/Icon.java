// Stand-in for the GL engine, which is not rebuilt: an icon of the atlas, which nothing draws.
package rs.lib.android;

import rs.lib.pixi.Sprite;
import rs.lib.pixi.Texture;

public class Icon extends Sprite {
    public Icon(Texture texture) {
        super(texture);
    }
}
