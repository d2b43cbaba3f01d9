// Stand-in for the GL engine, which is not rebuilt: it keeps the control that keys go to.
package rs.lib.core.service.ui;

import rs.lib.pixi.DisplayObject;

public interface UiFocusManager {
    void setFocused(DisplayObject object);
}
