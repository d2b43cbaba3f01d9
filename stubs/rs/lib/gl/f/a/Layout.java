// Stand-in for the GL engine, which is not rebuilt: how a LayoutContainer would place its children.
package rs.lib.gl.f.a;

public abstract class Layout {
}
