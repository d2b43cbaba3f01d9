// Stand-in for the GL engine, which is not rebuilt: a text, kept to be read back, which nothing draws.
package rs.lib.pixi;

public class TextField extends DisplayObject {
    private String myText = "";
    private FontStyle myFontStyle;
    private float myMaxWidth;

    public String getText() {
        return myText;
    }

    public void setText(String value) {
        myText = value;
    }

    public void setFontStyle(FontStyle value) {
        myFontStyle = value;
    }

    /**
     * Longer lines wrap at this width.
     */
    public void setMaxWidth(float value) {
        myMaxWidth = value;
    }

    public static class FontStyle {
        public final float size;

        public FontStyle(float size) {
            this.size = size;
        }
    }
}
