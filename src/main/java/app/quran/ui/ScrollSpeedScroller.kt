/*
 * Provides a smooth scroller that snaps the target to the top and sets its speed from screen
 * density.
 */
package app.quran.ui

import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearSmoothScroller
import net.cyteria.quran.view.activity.DuaActivity

class ScrollSpeedScroller(activity: DuaActivity) : LinearSmoothScroller(activity) {

	override fun getVerticalSnapPreference(): Int = LinearSmoothScroller.SNAP_TO_START

	override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float {
		// At 480 dpi this gives about 0.21 ms per pixel; with no metrics it falls back to 1 dpi,
		// giving 100.
		return 100f / (displayMetrics?.densityDpi ?: 1)
	}
}
