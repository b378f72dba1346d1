/*
 * Drives page navigation from the page slider: touching it refreshes the page info, and releasing
 * it opens the chosen page and fades the page info view out.
 */
package app.quran.ui

import android.view.View
import android.widget.LinearLayout
import com.google.android.material.slider.Slider
import net.cyteria.quran.store.PageStore
import net.cyteria.quran.view.activity.MainActivity
import net.cyteria.quran_persian.R

class PageSliderListener(val activity: MainActivity) : Slider.OnSliderTouchListener {

	override fun onStartTrackingTouch(slider: Slider) {
		activity.updatePageInfo()
	}

	override fun onStopTrackingTouch(slider: Slider) {
		val pages = PageStore.pages!!
		val index = activity.findViewById<Slider>(R.id.slider).value.toInt()
		// Slider values are 1-based page numbers, so a value of 1 maps to pages[0].
		val page = pages[index - 1]

		activity.navigateToPage(page)
		activity.findViewById<LinearLayout>(R.id.pageInfoView).visibility = View.VISIBLE
		activity.findViewById<LinearLayout>(R.id.pageInfoView).animate()
				.alpha(0f)
				.setDuration(300)
				.withEndAction(MainActivityTask(activity, 17))
	}
}
