// Stand-in for the GL engine, which is not rebuilt: a touch of the host, as the stage's display objects get it.
package rs.lib.android;

import android.view.MotionEvent;

import rs.lib.pixi.RsMotionEvent;

/**
 * The view's coordinates are the stage's.
 */
public class MotionEventMessage extends RsMotionEvent {
    public final MotionEvent event;
    public final long time;

    public MotionEventMessage(MotionEvent event, long time) {
        super(event.getActionMasked(), event.getX(), event.getY());
        this.event = event;
        this.time = time;
    }
}
