// Stand-in for the GL engine, which is not rebuilt: what a stage renders with.
package rs.lib.core.display;

public abstract class Renderer {
}
