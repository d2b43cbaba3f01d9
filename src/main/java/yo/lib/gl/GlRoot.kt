package yo.lib.gl

import rs.lib.android.AndroidRenderer

/**
 * The app's GL root: the renderer whose texture atlas the views draw from.
 */
class GlRoot private constructor() {
    val renderer = AndroidRenderer()

    companion object {
        private val instance = GlRoot()

        @JvmStatic
        fun getInstance() = instance
    }
}
