/*
 * Handles a tap in the balloon menu's grid. It records which bottom-bar row anchored the menu,
 * passes the tapped menu item and the ayah to the activity, and then dismisses the balloon.
 */
package app.quran.ui

import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.audio.MenuItemAdapter as MenuGridAdapter
import com.skydoves.balloon.Balloon
import net.cyteria.quran.view.activity.MainActivity
import app.quran.Ayah

class MenuItemClickListener(val activity: MainActivity,
                            val gridView: GridView,
                            val ayah: Ayah,
                            val balloon: Balloon) : AdapterView.OnItemClickListener {

	override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
		val anchor = activity.anchorView

		if (anchor != null) {
			val container = activity.bottomBarView

			if (container != null && container is RecyclerView) {
				// Finds the row in the bottom bar by the anchor view's tag. This happens only when
				// an anchor exists and the bar is a RecyclerView.
				val anchorLayout = container.findViewWithTag<LinearLayout>(anchor.tag)
				activity.setLastMenuAnchorView(anchorLayout)
			}
		}

		val adapter = gridView.adapter as MenuGridAdapter
		activity.handleMenuAction(adapter.items[position], ayah)

		balloon.dismiss()
	}
}
