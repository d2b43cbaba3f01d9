// Stand-in for the GL engine, which is not rebuilt: a control's skin that shows whether it is pressed.
package rs.lib.gl.f;

public class PressableSkin {
    private boolean myIsPressed;

    public boolean isPressed() {
        return myIsPressed;
    }

    public void setPressed(boolean value) {
        myIsPressed = value;
    }
}
