/*
 * Builds the onboarding screen that explains why location access is wanted. Its single Next button
 * reports to the onboarding controller through onExplanationOk.
 */
package yo.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import rs.lib.locale.Localization
import yo.app.R
import yo.lib.android.OnboardingFragment

class ExplanationFragment : OnboardingFragment() {
    init {
        setLogTag("ExplanationFragment")
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.explanation_fragment, container, false)
        val button = view.findViewById<Button>(R.id.button)
        button.setText(Localization.get("Next"))
        // The controller is fetched from MainActivity on each click rather than kept, so the host
        // must still be MainActivity when clicked.
        button.setOnClickListener { (activity as MainActivity).getLocationOnboardingController().onExplanationOk() }
        val topTextView = view.findViewById<TextView>(R.id.top_text)
        topTextView.setText(Localization.get("Allow YoWindow to access your location"))
        val bottomTextView = view.findViewById<TextView>(R.id.bottom_text)
        bottomTextView.setText(Localization.get("Get accurate weather forecast right for your location."))
        return view
    }
}
