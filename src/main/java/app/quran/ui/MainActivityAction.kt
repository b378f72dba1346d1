/*
 * Callback that ignores its success flag and resyncs the activity's page slider.
 */
package app.quran.ui

import net.cyteria.quran.view.activity.MainActivity

class MainActivityAction(private val activity: MainActivity) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        activity.updateSliderToPage()
    }
}
