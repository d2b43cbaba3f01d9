// Stand-in for the GL engine, which is not rebuilt: a control holding its content, with a skin and a pressed state.
package rs.lib.gl.f;

import rs.lib.pixi.Container;

public class Panel extends Container {
    protected PressableSkin mySkin;
    protected boolean myIsPressed;
    private final LayoutContainer myContent;
    private float myTargetAlpha = 1;

    public Panel(LayoutContainer content) {
        myContent = content;
        addChild(content);
    }

    public LayoutContainer getContent() {
        return myContent;
    }

    public void setPressed(boolean pressed) {
        myIsPressed = pressed;
        if (mySkin != null) mySkin.setPressed(pressed);
    }

    public float getTargetAlpha() {
        return myTargetAlpha;
    }

    /**
     * No frames are drawn, so the alpha reaches the target at once; at 0 the panel is hidden, above
     * it is shown.
     */
    public void setTargetAlpha(float value) {
        myTargetAlpha = value;
        setAlpha(value);
        setVisible(value > 0);
    }
}
