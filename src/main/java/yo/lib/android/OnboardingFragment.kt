/*
 * Logs each view creation under the fragment's name, then leaves building the view to the
 * subclass's doCreateView().
 */
package yo.lib.android

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import rs.lib.RsLog

/**
 * A screen of the onboarding; its view comes from doCreateView().
 */
abstract class OnboardingFragment : Fragment() {
    /**
     * Defaults to the concrete subclass's simple name, and setLogTag() replaces it for logging.
     */
    var name = javaClass.simpleName
        private set

    fun setLogTag(tag: String) {
        name = tag
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        RsLog.log(name, "onCreateView")
        return doCreateView(inflater, container, savedInstanceState)
    }

    abstract fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
}
