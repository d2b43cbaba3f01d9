// Stand-in for the GL engine, which is not rebuilt: it hands touches to the display objects under them.
package rs.lib.core.display;

import java.util.ArrayList;
import java.util.List;

import rs.lib.pixi.Container;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.RsMotionEvent;

/**
 * A down goes to the visible interactive objects under the pointer, topmost first, through their
 * onMotion signals, until one marks it handled; the moves and the up that follow go to the same
 * objects, wherever the pointer is. The last pointer position is kept for isHit().
 */
public class InteractionManager {
    private final Stage myStage;
    private final List<DisplayObject> myTargets = new ArrayList<>();
    private float myPointerX = Float.NaN;
    private float myPointerY = Float.NaN;

    public InteractionManager(Stage stage) {
        myStage = stage;
    }

    public float getPointerX() {
        return myPointerX;
    }

    public float getPointerY() {
        return myPointerY;
    }

    protected void process(RsMotionEvent e) {
        myPointerX = e.getX();
        myPointerY = e.getY();
        List<DisplayObject> targets = new ArrayList<>(myTargets);
        if (e.isDown()) {
            targets.clear();
            collectHits(myStage, targets);
            myTargets.clear();
        }
        for (DisplayObject target : targets) {
            if (e.isDown()) myTargets.add(target);
            target.getOnMotion().dispatch(e);
            if (e.handled) break;
        }
        if (e.isUp()) myTargets.clear();
    }

    private void collectHits(DisplayObject o, List<DisplayObject> hits) {
        if (!o.isVisible()) return;
        if (o instanceof Container) {
            List<DisplayObject> children = ((Container) o).getChildren();
            for (int i = children.size() - 1; i >= 0; i--) {
                collectHits(children.get(i), hits);
            }
        }
        if (o.isInteractive() && o.hitTest(myPointerX, myPointerY)) hits.add(o);
    }
}
