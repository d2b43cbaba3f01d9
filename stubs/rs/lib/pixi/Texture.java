// Stand-in for the GL engine, which is not rebuilt: a texture of the atlas, known by its name only.
package rs.lib.pixi;

public class Texture {
    public final String name;

    public Texture(String name) {
        this.name = name;
    }
}
