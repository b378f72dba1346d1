/*
 * Stops the audio player, then plays the held ayah again over the player's current playback range.
 */
package app.quran.ui

import net.cyteria.quran.view.activity.MainActivity
import app.quran.Ayah

class OpenPageAction(val activity: MainActivity, val ayah: Ayah, val callback: MainActivity.DisplayMode) : () -> Unit {

	override fun invoke() {
		activity.audioPlayer.stop()
		activity.playAyah(ayah, activity.audioPlayer.playbackRange, callback)
	}
}
