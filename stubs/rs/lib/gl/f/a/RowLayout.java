// Stand-in for the GL engine, which is not rebuilt: children side by side (nothing is laid out here).
package rs.lib.gl.f.a;

public class RowLayout extends Layout {
    private int myVerticalAlign;
    private float myGap;

    public void setVerticalAlign(int value) {
        myVerticalAlign = value;
    }

    public void setGap(float value) {
        myGap = value;
    }
}
