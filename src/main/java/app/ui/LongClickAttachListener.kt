/*
 * Gives each list row a long-click listener while it is attached to the window and removes it on
 * detach, so only attached rows carry one. A new listener holding the list, the row and the shared
 * handler is built on every attach.
 */
package app.ui

import android.view.View

import androidx.recyclerview.widget.RecyclerView
import app.ui.ItemClickListener2 as ItemLongClickHandler
import app.ui.ItemLongClickForwarder as ItemLongClickListener

class LongClickAttachListener(
    val recyclerView: RecyclerView,
    val longClickHandler: ItemLongClickHandler
) : RecyclerView.OnChildAttachStateChangeListener {

    override fun onChildViewAttachedToWindow(view: View) {
        view.setOnLongClickListener(ItemLongClickListener(recyclerView, view, longClickHandler))
    }

    override fun onChildViewDetachedFromWindow(view: View) {
        view.setOnLongClickListener(null)
    }
}
