/*
 * Shows an inflated placeholder beside a RecyclerView while its adapter holds no items. The
 * constructor inflates the layout with the RecyclerView's layout params, adds it to the same
 * parent and sets the initial visibility; the observer callbacks recompute it after changes. Both
 * views are held weakly.
 */
package ui.recycler

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

class EmptyViewObserver(
    view: RecyclerView,
    layoutId: Int,
) : RecyclerView.AdapterDataObserver() {

    private var emptyView: WeakReference<View?>? = null
    private var recyclerView: WeakReference<RecyclerView?>? = null

    init {
        this.recyclerView = WeakReference<RecyclerView?>(view)

        // The RecyclerView must already be attached to a parent ViewGroup, or this cast throws.
        val parent = view.parent as ViewGroup

        val inflater = view.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val emptyView = inflater.inflate(layoutId, null, false)?.apply {
            layoutParams = view.layoutParams
        }

        parent.addView(emptyView)

        if (emptyView != null) {
            this.emptyView = WeakReference<View?>(emptyView)
            updateEmptyVisibility()
        }
    }

    override fun onChanged() {
        updateEmptyVisibility()
    }

    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
        updateEmptyVisibility()
    }

    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
        updateEmptyVisibility()
    }

    private fun updateEmptyVisibility() {
        var emptyView = emptyView?.get()
        val recyclerView = recyclerView?.get()

        // With no adapter set, visibility is left unchanged; callbacks arrive only once this
        // observer is registered on the adapter.
        recyclerView?.adapter?.let {
            val count = it.itemCount
            emptyView?.visibility = if (count == 0) View.VISIBLE
            else View.INVISIBLE
        }
    }
}
