/*
 * Handles the player's seek slider. Touching it shows the slider info. Releasing it seeks the
 * tafsir audio to the slider value, fades the info view out, and fades the player controller back
 * in if it was visible before.
 */
package app.quran.ui

import android.widget.LinearLayout
import com.google.android.material.slider.Slider
import net.cyteria.quran.other.PlayerControllerView
import net.cyteria.quran.view.activity.MainActivity
import net.cyteria.quran_persian.R

class SliderChangeListener(val activity: MainActivity) : Slider.OnSliderTouchListener {

	override fun onStartTrackingTouch(slider: Slider) {
		activity.showPlayerSliderInfo()
	}

	override fun onStopTrackingTouch(slider: Slider) {
		val audioPlayer = activity.audioPlayer
		audioPlayer.seekTafsir(activity.findViewById<Slider>(R.id.playerSlider).value.toDouble())

		activity.findViewById<LinearLayout>(R.id.playerSliderThumbInfoView).animate()
				.alpha(0f)
				.setDuration(300)
				.withEndAction(MainActivityTask(activity, 19))

		if (activity.controllerWasVisible) {
			activity.findViewById<PlayerControllerView>(R.id.playerControllerView)
					.animate()
					.alpha(1f)
					.setDuration(300)
			// Reset so that a later release does not fade the controller in again.
			activity.controllerWasVisible = false
		}
	}
}
