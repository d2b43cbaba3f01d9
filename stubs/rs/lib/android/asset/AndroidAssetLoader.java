// Stand-in for the GL engine, which is not rebuilt: the stage's asset loader, which loads nothing here.
package rs.lib.android.asset;

import rs.lib.android.AndroidRenderer;
import rs.lib.core.display.asset.AssetLoader;

public class AndroidAssetLoader implements AssetLoader {
    public AndroidAssetLoader(AndroidRenderer renderer) {
    }
}
