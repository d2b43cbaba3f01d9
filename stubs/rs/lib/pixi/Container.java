// Stand-in for the GL engine, which is not rebuilt: a display object with children.
package rs.lib.pixi;

import java.util.ArrayList;
import java.util.List;

import rs.lib.core.display.Stage;

/**
 * Children are drawn in the order they were added, so the last one is on top.
 */
public class Container extends DisplayObject {
    private final List<DisplayObject> myChildren = new ArrayList<>();

    public void addChild(DisplayObject child) {
        myChildren.add(child);
        child.setParent(this);
        if (getStage() != null) child.setStage(getStage());
    }

    public void removeChild(DisplayObject child) {
        if (!myChildren.remove(child)) return;
        child.setParent(null);
        child.setStage(null);
    }

    public List<DisplayObject> getChildren() {
        return myChildren;
    }

    /**
     * Nothing is laid out or drawn here, so there is nothing to redo.
     */
    public void invalidate() {
    }

    public void validate() {
    }

    @Override
    void setChildrenStage(Stage stage) {
        for (DisplayObject child : new ArrayList<>(myChildren)) {
            child.setStage(stage);
        }
    }
}
