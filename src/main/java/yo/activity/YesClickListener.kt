/*
 * Forwards a click to the controller's onConfirmationOk and ignores the clicked view.
 */
package yo.activity

import android.view.View

internal class YesClickListener(private val controller: LocationOnboardingController) :
    View.OnClickListener {
    override fun onClick(view: View) {
        controller.onConfirmationOk()
    }
}
