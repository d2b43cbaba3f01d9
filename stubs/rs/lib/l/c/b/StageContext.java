// Stand-in for the GL engine, which is not rebuilt: what the stage's controls read of their stage.
package rs.lib.l.c.b;

import rs.lib.core.display.Stage;
import rs.lib.gl.f.WeatherSkin;

public class StageContext {
    private final Stage myStage;
    private final WeatherSkin mySkin = new WeatherSkin();

    public StageContext(Stage stage) {
        myStage = stage;
    }

    public WeatherSkin getSkin() {
        return mySkin;
    }

    /**
     * Sizes are given in units of this many pixels: the stage style's density.
     */
    public float getDpiScale() {
        return myStage.getStyle().density;
    }
}
