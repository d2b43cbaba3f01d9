// Stand-in for the GL engine, which is not rebuilt: the stage's UI manager.
package rs.lib.gl.ui;

import rs.lib.core.display.Stage;
import rs.lib.core.service.ui.UiFocusManager;
import rs.lib.core.service.ui.UiManager;

public class UiManagerImpl implements UiManager {
    private final UiFocusManagerImpl myFocusManager = new UiFocusManagerImpl();

    public UiManagerImpl(Stage stage) {
    }

    @Override
    public UiFocusManager getFocusManager() {
        return myFocusManager;
    }
}
