// Stand-in for the GL engine, which is not rebuilt: a container with a layout (nothing is laid out here).
package rs.lib.gl.f;

import rs.lib.gl.f.a.Layout;
import rs.lib.pixi.Container;

public class LayoutContainer extends Container {
    private final Layout myLayout;
    private boolean myIsAutoSize;

    public LayoutContainer(Layout layout) {
        myLayout = layout;
    }

    public Layout getLayout() {
        return myLayout;
    }

    public void setAutoSize(boolean value) {
        myIsAutoSize = value;
    }

    public void invalidateAll() {
    }
}
