package app.quran.ui

import androidx.viewpager2.widget.ViewPager2
import net.cyteria.quran.view.activity.IndexActivity
import net.cyteria.quran_persian.R

// Once the current page's fragment is present, moves the pager forth and back once and stops listening.
class PageScrollRecenterCallback(val activity: IndexActivity) : ViewPager2.OnPageChangeCallback() {

	override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
		// Acts only when the pager rests exactly on a page, not mid-swipe.
		if (positionOffset == 0.0f) {
			val viewPager2 = activity.findViewById<ViewPager2>(R.id.viewPager)
			// FragmentStateAdapter tags fragments with "f" plus the item id; with default ids,
			// item 3 is "f3".
			val fragment = activity.supportFragmentManager.findFragmentByTag("f${viewPager2.currentItem}")

			if (fragment != null && !fragment.isHidden) {
				val currentItem = viewPager2.currentItem
				// The second call returns to the original item, so the visible page ends
				// unchanged.
				viewPager2.setCurrentItem(currentItem + 1)
				viewPager2.setCurrentItem(currentItem)

				// Removed after this dispatch: ViewPager2 refuses changes to its callbacks during one.
				viewPager2.post { viewPager2.unregisterOnPageChangeCallback(this) }
			}
		}
	}
}
