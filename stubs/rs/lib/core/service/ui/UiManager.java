// Stand-in for the GL engine, which is not rebuilt: the stage's UI manager.
package rs.lib.core.service.ui;

public interface UiManager {
    UiFocusManager getFocusManager();
}
