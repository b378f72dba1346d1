package app.ui

import androidx.recyclerview.widget.RecyclerView

/**
 * Marks the page as scrolling while its translation list moves.
 */
class RecyclerScrollCallback(val fragment: PageFragment) : (Int) -> Unit {

    override fun invoke(state: Int) {
        fragment.scrollState = state != RecyclerView.SCROLL_STATE_IDLE
    }
}
