/*
 * Callback that shows the held ayah in the activity's fragments, in normal play state, whatever
 * the flag.
 */
package app.quran.ui

import app.quran.Ayah
import net.cyteria.quran.view.activity.MainActivity
import net.cyteria.quran.view.fragment.PlayState

class MainActivityLoadAction(
    private val activity: MainActivity,
    private val ayah: Ayah
) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        activity.showAyahInFragments(ayah, PlayState.Normal)
    }
}
