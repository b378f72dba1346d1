package decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves 8 dp above the first row and below the last one, so the list does not touch its edges.
 */
class SpacingDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val spacing = (8 * view.resources.displayMetrics.density).toInt()
        val position = parent.getChildAdapterPosition(view)
        if (position == 0) {
            outRect.top = spacing
        }
        if (position == state.itemCount - 1) {
            outRect.bottom = spacing
        }
    }
}
