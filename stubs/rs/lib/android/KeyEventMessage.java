// Stand-in for the GL engine, which is not rebuilt: a key of the host, as the stage's listeners get it.
package rs.lib.android;

import android.view.KeyEvent;

import rs.lib.l.b.Event;

public class KeyEventMessage extends Event {
    public final KeyEvent event;
    public final long time;
    /**
     * Set by a listener that takes the key: then nothing else handles it.
     */
    public boolean consumed;

    public KeyEventMessage(KeyEvent event, long time) {
        super("key");
        this.event = event;
        this.time = time;
    }
}
