/*
 * Opens the recitation picker, limited to Quran recitations, with the given recitation
 * preselected. It passes an OpenPageAction that stops playback and replays the ayah.
 */
package app.quran.ui

import net.cyteria.quran.view.activity.MainActivity
import app.quran.Ayah
import app.recitation.Recitation

class ShowAyahPickerAction(val activity: MainActivity, val juz: Recitation, val ayah: Ayah, val callback: MainActivity.DisplayMode) : () -> Unit {

	override fun invoke() {
		val quranRecitations = setOf(Recitation.Kind.Quran)
		val selectedItems = setOf(juz)
		val openPage = OpenPageAction(activity, ayah, callback)

		activity.openRecitationPicker(quranRecitations, selectedItems, openPage)
	}
}
