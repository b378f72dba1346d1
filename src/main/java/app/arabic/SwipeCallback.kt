/*
 * Bridges RecyclerView's ItemTouchHelper drag and swipe callbacks to a SwipeListener held only
 * through a WeakReference, so this callback does not keep the listener alive. Movement flags, the
 * enable switches and the move, swipe, select and clear events are all forwarded to that listener.
 * If it has been collected, long-press drag and swipe still report enabled, but movement flags
 * fall to 0, so no gesture can start. Drawing slides swiped rows only horizontally, lifts dragged
 * rows by elevation while held, and clearView undoes both before notifying the listener.
 */
package app.arabic

import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.ViewCompat
import java.lang.ref.WeakReference

class SwipeCallback(listener: SwipeListener) :
    ItemTouchHelper.Callback() {
    private var listener: WeakReference<SwipeListener>? = WeakReference(listener)
    private val elevation = 20f

    interface SwipeListener {
        fun dragFlags(): Int
        fun swipeFlags(): Int
        fun isLongPressDragEnabled(): Boolean
        fun onItemMove(fromPosition: Int, toPosition: Int)
        fun onItemClear(viewHolder: RecyclerView.ViewHolder)
        fun onItemSelected(viewHolder: RecyclerView.ViewHolder)
        fun isItemViewSwipeEnabled(): Boolean
        fun onItemSwiped(position: Int)
    }

    override fun isLongPressDragEnabled(): Boolean = listener?.get()?.isLongPressDragEnabled() ?: true

    override fun isItemViewSwipeEnabled(): Boolean = listener?.get()?.isItemViewSwipeEnabled() ?: true

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        // A missing listener gives 0 for both parts, and makeMovementFlags(0, 0) is 0, which
        // blocks drag and swipe for this row.
        val dragFlags = listener?.get()?.dragFlags() ?: 0
        val swipeFlags = listener?.get()?.swipeFlags() ?: 0
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        when (actionState) {
            // A swipe moves the row sideways only, and this branch does not call super, so dY is
            // ignored.
            ItemTouchHelper.ACTION_STATE_SWIPE -> {
                viewHolder.itemView.translationX = dX
            }
            else -> {
                viewHolder.itemView.apply {
                    translationX = dX
                    translationY = dY
                    if (isCurrentlyActive) {
                        ViewCompat.setElevation(this@apply, elevation)
                        background
                    }
                }
                // Drags, and any other non-swipe state, also go through ItemTouchHelper's default
                // drawing.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        val itemView: View = viewHolder.itemView
        // RecyclerView reuses item views, so leftover translation or elevation would show on the
        // row that is bound to this view next.
        itemView.translationX = 0.0f
        itemView.translationY = 0.0f
        ViewCompat.setElevation(itemView, 0.0f)
        listener?.get()?.onItemClear(viewHolder)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        source: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Only allow moving between items of the same view type
        if (source.itemViewType != target.itemViewType) {
            // Returning false tells ItemTouchHelper the move did not happen, so onItemMove is not
            // called.
            return false
        }
        listener?.get()?.onItemMove(source.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // ItemTouchHelper reports the idle state with a null holder, so only the start of a swipe
        // or drag reaches onItemSelected.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            viewHolder?.let {
                listener?.get()?.onItemSelected(it)
            }
        }
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        listener?.get()?.onItemSwiped(viewHolder.adapterPosition)
    }
}
