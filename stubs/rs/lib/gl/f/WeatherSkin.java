// Stand-in for the GL engine, which is not rebuilt: the look that the stage's controls share.
package rs.lib.gl.f;

import rs.lib.pixi.TextField;

public class WeatherSkin {
    private final TextField.FontStyle mySmallFontStyle = new TextField.FontStyle(12);

    public TextField.FontStyle getSmallFontStyle() {
        return mySmallFontStyle;
    }
}
