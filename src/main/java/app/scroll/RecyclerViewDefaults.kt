package app.scroll

import androidx.recyclerview.widget.RecyclerView

/**
 * Over-scroll settings the lists share.
 */
object RecyclerViewDefaults {
    /**
     * mode is one of View's OVER_SCROLL_ALWAYS (0), OVER_SCROLL_IF_CONTENT_SCROLLS (1) or
     * OVER_SCROLL_NEVER (2).
     */
    fun setOverScroll(recyclerView: RecyclerView, mode: Int) {
        recyclerView.overScrollMode = mode
    }
}
