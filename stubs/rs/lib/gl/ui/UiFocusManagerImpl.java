// Stand-in for the GL engine, which is not rebuilt: it keeps the control that keys go to.
package rs.lib.gl.ui;

import android.view.KeyEvent;

import rs.lib.android.KeyEventMessage;
import rs.lib.core.service.ui.UiFocusManager;
import rs.lib.gl.f.Button;
import rs.lib.pixi.DisplayObject;

public class UiFocusManagerImpl implements UiFocusManager {
    private DisplayObject myFocused;

    @Override
    public void setFocused(DisplayObject object) {
        myFocused = object;
    }

    /**
     * Enter or the d-pad centre goes to the focused button, which clicks when the key is released.
     * Returns whether the key was taken.
     */
    public boolean processKeyEvent(KeyEventMessage m) {
        int code = m.event.getKeyCode();
        if (!(myFocused instanceof Button) || code != KeyEvent.KEYCODE_ENTER && code != KeyEvent.KEYCODE_DPAD_CENTER) {
            return false;
        }
        if (m.event.getAction() == KeyEvent.ACTION_UP) ((Button) myFocused).onClick.dispatch(null);
        return true;
    }
}
