/*
 * Builds the onboarding screen that shows the city resolved from the controller's IP location and
 * asks the user to confirm it. The yes and no buttons report to the shared onboarding controller
 * through YesClickListener and NoClickListener.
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
import yo.lib.model.location.LocationInfoCollection

class ConfirmationFragment : OnboardingFragment() {
    init {
        setLogTag("ConfirmationFragment")
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.confirmation_fragment, container, false)
        // The fragment must be hosted by MainActivity, or this cast throws.
        val controller = (activity as MainActivity).getLocationOnboardingController()
        val yesButton = view.findViewById<Button>(R.id.right_button)
        // The right button is the activated, affirmative choice.
        yesButton.setActivated(true)
        yesButton.setText(Localization.get("Yes"))
        yesButton.setOnClickListener(YesClickListener(controller))
        val noButton = view.findViewById<Button>(R.id.left_button)
        noButton.setText(Localization.get("No"))
        noButton.setOnClickListener(NoClickListener(controller))
        val topTextView = view.findViewById<TextView>(R.id.top_text)
        // The controller must already hold an IP location when this view is created; otherwise
        // view creation fails here.
        val ipLocationInfo = controller.getIpLocation() ?: throw NullPointerException("ipLocationInfo is null")
        val locationInfo = LocationInfoCollection.geti().get(ipLocationInfo.resolveCityId())
        topTextView.setText(locationInfo.formatTitle())
        val bottomTextView = view.findViewById<TextView>(R.id.bottom_text)
        bottomTextView.setText(Localization.get("Is this your location?"))
        return view
    }
}
