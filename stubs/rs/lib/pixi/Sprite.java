// Stand-in for the GL engine, which is not rebuilt: a textured display object, which nothing draws.
package rs.lib.pixi;

public class Sprite extends DisplayObject {
    private final Texture myTexture;
    private int myColor = 0xffffff;

    public Sprite(Texture texture) {
        myTexture = texture;
    }

    public Texture getTexture() {
        return myTexture;
    }

    public int getColor() {
        return myColor;
    }

    public void setColor(int value) {
        myColor = value;
    }
}
