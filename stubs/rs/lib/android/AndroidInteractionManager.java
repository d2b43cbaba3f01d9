// Stand-in for the GL engine, which is not rebuilt: it hands the host's touches to the stage's display objects.
package rs.lib.android;

import rs.lib.core.display.InteractionManager;
import rs.lib.core.display.Stage;

public class AndroidInteractionManager extends InteractionManager {
    public AndroidInteractionManager(Stage stage) {
        super(stage);
    }

    public void processMotionEvent(MotionEventMessage m, long time) {
        process(m);
    }
}
