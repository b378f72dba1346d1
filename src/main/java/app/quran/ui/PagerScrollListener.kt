/*
 * Reacts to the main ViewPager2. While a drag is under way, every pager fragment hides its top
 * bar; otherwise the current fragment shows it. After a page is selected, the next scroll callback
 * syncs the current page and slider, stores the page's first ayah as current and broadcasts the
 * change, and restarts playback if the player is playing. It then schedules a delayed activity
 * task.
 */
package app.quran.ui

import android.os.Handler
import android.content.Intent
import androidx.viewpager2.widget.ViewPager2
import app.audio.SettingsNotifications
import net.cyteria.quran.App
import notification.sendLocalBroadcast
import net.cyteria.quran.other.AudioPlayer
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.view.activity.MainActivity
import net.cyteria.quran.view.fragment.PlayState
import net.cyteria.quran_persian.R

class PagerScrollListener(val activity: MainActivity) : ViewPager2.OnPageChangeCallback() {
	var userDragging = false

	override fun onPageScrollStateChanged(state: Int) {
		when (activity.findViewById<ViewPager2>(R.id.viewPager).scrollState) {
			ViewPager2.SCROLL_STATE_DRAGGING -> {
				for (f in activity.pagerFragments) {
					f.hideTopBar(true)
				}
			}

			else -> {
				activity.currentPageFragment?.showTopBar(true)
			}
		}
	}

	override fun onPageSelected(position: Int) {
		// This only arms the flag. The work runs in the next onPageScrolled, which clears the
		// flag, so it happens once per selection.
		userDragging = true
	}

	override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
		if (userDragging) {
			val fragment = activity.currentPageFragment

			if (fragment != null) {
				activity.currentPage = fragment.page
				activity.updateSliderToPage()

				val ayah = fragment.page.ayahs.firstOrNull()

				if (ayah != null) {
					val currentAyah = SettingsManager.Quran.currentAyah

					// Broadcasts only on a change, so no notification is sent when the page's
					// first ayah is already current.
					if (currentAyah == null || currentAyah != ayah) {

						val qId = ayah.id
						SettingsManager.Quran.currentAyahId = qId

						val intent = Intent(SettingsNotifications.currentAyahChangedNotification)
						App.sendLocalBroadcast(intent)
					}
				}

				fragment.showTopBar(false)
			}

			val ayahList = activity.audioPlayer.currentAyahs()

			if (activity.audioPlayer.state == AudioPlayer.PlaybackState.Playing && ayahList != null) {
				activity.playAyahs(ayahList, net.cyteria.quran.view.fragment.PlayState.Play)
			}

			userDragging = false
			Handler().postDelayed(MainActivityTask(activity, 21), 100)
		}
	}
}
