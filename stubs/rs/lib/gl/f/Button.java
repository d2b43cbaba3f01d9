// Stand-in for the GL engine, which is not rebuilt: a button with a label and an icon, which nothing draws.
package rs.lib.gl.f;

import android.view.MotionEvent;

import rs.lib.android.Icon;
import rs.lib.g.Signal;
import rs.lib.gl.f.a.RowLayout;
import rs.lib.gl.ui.AlphaSkin;
import rs.lib.l.b.Event;
import rs.lib.l.b.EventListener;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.pixi.TextField;

/**
 * Takes the touches that reach it: pressed while the pointer that went down on it is over it, and
 * released over it (not cancelled), it dispatches onClick. Its touch area is at least
 * minTouchWidth by minTouchHeight.
 */
public class Button extends Panel {
    public static final int ICON_NONE = 0;
    public static final int ICON_LEFT = 1;
    public final Signal<Event> onClick = new Signal<>();
    public boolean transparent;
    public float minTouchWidth;
    public float minTouchHeight;
    private final TextField myLabel = new TextField();
    private final PressableSkin myDefaultSkin = new AlphaSkin();
    private Icon myIcon;
    private int myIconAlign = ICON_LEFT;
    private String myPressedEffect;
    private String myHoverEffect;
    private float myPadding;
    private float myMinHeight;

    private final EventListener<Event> handleMotion = event -> {
        RsMotionEvent e = (RsMotionEvent) event;
        e.handled = true;
        if (e.isDown()) {
            setPressed(true);
        } else if (e.isMove()) {
            setPressed(isHit());
        } else if (e.isUp()) {
            boolean click = myIsPressed && isHit() && e.getAction() != MotionEvent.ACTION_CANCEL;
            setPressed(false);
            if (click) onClick.dispatch(null);
        }
    };

    public Button() {
        super(new LayoutContainer(new RowLayout()));
        mySkin = myDefaultSkin;
        getContent().addChild(myLabel);
        setInteractive(true);
        getOnMotion().add(handleMotion);
    }

    public TextField getLabel() {
        return myLabel;
    }

    public TextField getTextField() {
        return myLabel;
    }

    public Icon getIcon() {
        return myIcon;
    }

    public void setIcon(Icon icon) {
        if (myIcon != null) getContent().removeChild(myIcon);
        myIcon = icon;
        if (icon != null) getContent().addChild(icon);
    }

    public void setIconAlign(int value) {
        myIconAlign = value;
    }

    public PressableSkin getDefaultSkin() {
        return myDefaultSkin;
    }

    /**
     * Would apply the stage style to the skin; nothing is drawn here.
     */
    public void updateSkin() {
    }

    public void setPressedEffect(String value) {
        myPressedEffect = value;
    }

    public void setHoverEffect(String value) {
        myHoverEffect = value;
    }

    public void setPadding(float value) {
        myPadding = value;
    }

    public void setMinHeight(float value) {
        myMinHeight = value;
    }

    @Override
    public boolean hitTest(float stageX, float stageY) {
        return hitTest(stageX, stageY, Math.max(getWidth(), minTouchWidth), Math.max(getHeight(), minTouchHeight));
    }
}
