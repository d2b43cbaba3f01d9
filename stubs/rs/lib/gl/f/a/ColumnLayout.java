// Stand-in for the GL engine, which is not rebuilt: children one below the other (nothing is laid out here).
package rs.lib.gl.f.a;

public class ColumnLayout extends Layout {
    private int myAlign;

    public void setAlign(int value) {
        myAlign = value;
    }
}
