/*
 * Watches touches on a RecyclerView without consuming them and clears focus from the fragment's
 * search view on each press and move. It keeps the Y coordinate of the last ACTION_DOWN between
 * events, so each move is measured from that press.
 */
package app.ui

import android.view.MotionEvent
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import net.cyteria.quran_persian.R
import app.ui.DownloadManagerListFragment as DownloadFragment
import kotlin.math.abs

class SearchViewTouchListener(private val fragment: DownloadFragment) : RecyclerView.OnItemTouchListener {
    private var startY = 0f

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                startY = e.y
                fragment.view?.findViewById<SearchView>(R.id.searchView)?.clearFocus()
            }
            MotionEvent.ACTION_MOVE -> {
                fragment.requireView().findViewById<SearchView>(R.id.searchView).clearFocus()
                val deltaY = e.y - startY
                // A move more than 10 pixels from the press stops the parent from intercepting. A
                // smaller move, such as a 4-pixel jitter, hands interception back to the parent.
                if (abs(deltaY) > 10) { // threshold to detect scrolling
                    rv.parent.requestDisallowInterceptTouchEvent(true)
                } else {
                    rv.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        return false
    }

    // You must override this even if it's unused
    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
