package app.ui

import androidx.recyclerview.widget.RecyclerView

/**
 * Reports the scroll state of a page's translation list to its callback.
 */
class ScrollStateListener(val recyclerView: RecyclerView, val callback: (Int) -> Unit) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        callback(newState)
    }
}
