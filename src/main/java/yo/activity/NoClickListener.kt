/*
 * Forwards a click to the controller's onConfirmationNo and ignores the clicked view.
 */
package yo.activity

import android.view.View

internal class NoClickListener(private val controller: LocationOnboardingController) :
    View.OnClickListener {
    override fun onClick(view: View) {
        controller.onConfirmationNo()
    }
}
