// Stand-in for the GL engine, which is not rebuilt: a touch on the stage, as display objects get it.
package rs.lib.pixi;

import android.view.MotionEvent;

import rs.lib.l.b.Event;

/**
 * The action is a MotionEvent action; x and y are in stage coordinates.
 */
public class RsMotionEvent extends Event {
    /**
     * Set by a listener that takes the touch: the objects below it no longer get it.
     */
    public boolean handled;
    public boolean consumed;
    private final int myAction;
    private final float myX;
    private final float myY;

    public RsMotionEvent(int action, float x, float y) {
        super("motion");
        myAction = action;
        myX = x;
        myY = y;
    }

    public int getAction() {
        return myAction;
    }

    public float getX() {
        return myX;
    }

    public float getY() {
        return myY;
    }

    public boolean isDown() {
        return myAction == MotionEvent.ACTION_DOWN;
    }

    public boolean isMove() {
        return myAction == MotionEvent.ACTION_MOVE;
    }

    /**
     * A cancelled touch ends too, so it is an up; getAction() tells it apart.
     */
    public boolean isUp() {
        return myAction == MotionEvent.ACTION_UP || myAction == MotionEvent.ACTION_CANCEL;
    }
}
