package app.ui

import android.view.HapticFeedbackConstants
import android.view.View

/** A short haptic tap on the pressed view (nothing when there is no view). */
fun sendHapticFeedback(view: View?) {
    view?.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
}
