// Stand-in for the GL engine, which is not rebuilt: a control's skin that would show press and highlight by alpha.
package rs.lib.gl.ui;

import rs.lib.gl.f.PressableSkin;

public class AlphaSkin extends PressableSkin {
    private boolean myIsHighlighted;

    public boolean isHighlighted() {
        return myIsHighlighted;
    }

    public void startHighlight() {
        myIsHighlighted = true;
    }

    public void stopHighlight() {
        myIsHighlighted = false;
    }
}
