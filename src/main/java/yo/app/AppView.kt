package yo.app

import rs.lib.android.AndroidStage
import yo.lib.gl.GlRoot

/**
 * The app's GL view: the stage that its controls live on.
 */
class AppView {
    val stage = AndroidStage(GlRoot.getInstance().renderer)
}
