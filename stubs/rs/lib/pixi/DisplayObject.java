// Stand-in for the GL engine, which is not rebuilt: a display object, which nothing draws.
package rs.lib.pixi;

import rs.lib.Platform;
import rs.lib.core.display.InteractionManager;
import rs.lib.core.display.Stage;
import rs.lib.g.Signal;
import rs.lib.l.b.Event;
import rs.lib.l.f.ThreadController;

/**
 * A node of the display tree. Its bounds are in its parent's coordinates; scale and pivot are kept
 * but play no part in hit tests.
 */
public class DisplayObject {
    public String name;
    private Container myParent;
    private Stage myStage;
    private boolean myIsInited;
    private boolean myIsVisible = true;
    private boolean myIsInteractive;
    private float myAlpha = 1;
    private float myX;
    private float myY;
    private float myWidth;
    private float myHeight;
    private float myScaleX = 1;
    private float myScaleY = 1;
    private float myPivotX;
    private float myPivotY;
    private final Signal<Event> myOnMotion = new Signal<>();

    /**
     * The engine runs on the main thread.
     */
    public ThreadController getThreadController() {
        return Platform.getInstance().mainThreadController;
    }

    public Container getParent() {
        return myParent;
    }

    public Stage getStage() {
        return myStage;
    }

    /**
     * Runs doInit once; an object that is not initialized yet is when it is added to a stage.
     */
    public void init() {
        if (myIsInited) return;
        myIsInited = true;
        doInit();
    }

    public void dispose() {
        doDispose();
    }

    protected void doInit() {
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    protected void doDispose() {
    }

    void setParent(Container parent) {
        myParent = parent;
    }

    void setStage(Stage stage) {
        if (myStage == stage) return;
        if (myStage != null) doStageRemoved();
        myStage = stage;
        if (stage != null) init();
        setChildrenStage(stage);
        if (stage != null) doStageAdded();
    }

    void setChildrenStage(Stage stage) {
    }

    public Signal<Event> getOnMotion() {
        return myOnMotion;
    }

    public boolean isVisible() {
        return myIsVisible;
    }

    public void setVisible(boolean value) {
        myIsVisible = value;
    }

    /**
     * Only interactive objects receive motion events.
     */
    public boolean isInteractive() {
        return myIsInteractive;
    }

    public void setInteractive(boolean value) {
        myIsInteractive = value;
    }

    public float getAlpha() {
        return myAlpha;
    }

    public void setAlpha(float value) {
        myAlpha = value;
    }

    public float getX() {
        return myX;
    }

    public void setX(float value) {
        myX = value;
    }

    public float getY() {
        return myY;
    }

    public void setY(float value) {
        myY = value;
    }

    public float getWidth() {
        return myWidth;
    }

    public float getHeight() {
        return myHeight;
    }

    public void setSize(float width, float height) {
        myWidth = width;
        myHeight = height;
    }

    public void setScaleX(float value) {
        myScaleX = value;
    }

    public void setScaleY(float value) {
        myScaleY = value;
    }

    public void setPivotX(float value) {
        myPivotX = value;
    }

    public void setPivotY(float value) {
        myPivotY = value;
    }

    public float getStageX() {
        return myParent == null ? myX : myParent.getStageX() + myX;
    }

    public float getStageY() {
        return myParent == null ? myY : myParent.getStageY() + myY;
    }

    /**
     * Tells whether the point, in stage coordinates, is within the bounds of this object while it
     * and all its parents are visible.
     */
    public boolean hitTest(float stageX, float stageY) {
        return hitTest(stageX, stageY, myWidth, myHeight);
    }

    protected boolean hitTest(float stageX, float stageY, float width, float height) {
        for (DisplayObject o = this; o != null; o = o.myParent) {
            if (!o.myIsVisible) return false;
        }
        float x = getStageX();
        float y = getStageY();
        return stageX >= x && stageX < x + width && stageY >= y && stageY < y + height;
    }

    /**
     * Tells whether the last pointer position on the stage is over this object.
     */
    public boolean isHit() {
        Stage stage = getStage();
        if (stage == null) return false;
        InteractionManager manager = stage.getInteractionManager();
        return hitTest(manager.getPointerX(), manager.getPointerY());
    }
}
