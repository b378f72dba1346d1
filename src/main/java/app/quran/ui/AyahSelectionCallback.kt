/*
 * Turns a Boolean selection callback into a request to show one ayah in the activity's fragments.
 */
package app.quran.ui

import net.cyteria.quran.view.activity.MainActivity
import net.cyteria.quran.view.fragment.PlayState
import app.quran.Ayah

class AyahSelectionCallback(val activity: MainActivity, val ayah: Ayah) : ((Boolean) -> Unit) {

	override fun invoke(selected: Boolean) {
		// The selected flag is ignored, so both true and false show the ayah with
		// PlayState.Normal.
		activity.showAyahInFragments(ayah, PlayState.Normal)
	}
}
