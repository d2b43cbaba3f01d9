// Stand-in for the GL engine, which is not rebuilt: the stage's asset loader, which loads nothing here.
package rs.lib.core.display.asset;

public interface AssetLoader {
}
