package yo.app

import yo.activity.MainActivity

/**
 * The app's main screen in its activity.
 */
class App(private val activity: MainActivity) {
    val view = AppView()

    /**
     * 0 is the plain header; 1 adds a search icon to the location button.
     */
    fun getHeaderMode(): Int = 0

    fun getActivity(): MainActivity = activity
}
