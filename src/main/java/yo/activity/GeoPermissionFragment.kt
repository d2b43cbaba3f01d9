/*
 * An onboarding page inflating geo_permission_fragment, whose top text reads "Finding your
 * location..." as localized.
 */
package yo.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import rs.lib.locale.Localization
import yo.app.R
import yo.lib.android.OnboardingFragment

/**
 * Shown while the location is being found.
 */
class GeoPermissionFragment : OnboardingFragment() {
    init {
        setLogTag("GeoPermissionFragment")
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Not attached here; the fragment's container receives the returned view.
        val view = inflater.inflate(R.layout.geo_permission_fragment, container, false)
        // The English text is the key; untranslated, it comes back unchanged.
        view.findViewById<TextView>(R.id.top_text).setText(Localization.get("Finding your location..."))
        return view
    }
}
