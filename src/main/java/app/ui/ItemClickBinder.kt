package app.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

object ItemClickBinder {
    @JvmStatic
    fun setupItemClicks(recyclerView: RecyclerView, listener: OnItemClickListener) {
        // The forwarder is set on attach and cleared on detach, so a recycled view always gets a
        // forwarder bound to itself.
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                // Attach a listener to each new item view
                view.setOnClickListener(ItemClickForwarder(recyclerView, view, listener))
            }

            override fun onChildViewDetachedFromWindow(view: View) {
                // Remove the listener from the detached item view
                view.setOnClickListener(null)
            }
        })
    }

    /**
     * Taps go to the listener's onItemClick2 and long presses to its onItemClick.
     */
    @JvmStatic
    fun <T> attach(recyclerView: RecyclerView, listener: T) where T : OnItemClickListener, T : ItemClickListener2 {
        setupItemClicks(recyclerView, listener)
        recyclerView.addOnChildAttachStateChangeListener(LongClickAttachListener(recyclerView, listener))
    }
}
