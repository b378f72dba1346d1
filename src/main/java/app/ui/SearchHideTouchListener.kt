/*
 * Clears focus from SurahListFragment's search view on every touch of the list. It uses vertical
 * movement to decide whether the list's parent may take over the gesture, with touchState carrying
 * the y of the last ACTION_DOWN into the later ACTION_MOVE events.
 */
package app.ui

import android.view.MotionEvent
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref
import net.cyteria.quran_persian.R

class SearchHideTouchListener(val touchState: Ref.FloatRef, val fragment: SurahListFragment) : RecyclerView.OnItemTouchListener {

    override fun onInterceptTouchEvent(view: RecyclerView, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                fragment.findCachedView<SearchView>(R.id.searchView)!!.clearFocus()
                // A drag of more than 10 px from the down point, say from 200 to 215, keeps the
                // gesture in the list, while 200 to 205 lets the parent intercept.
                if (Math.abs(event.y - touchState.element) > 10f) {
                    view.parent.requestDisallowInterceptTouchEvent(true)
                } else {
                    view.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            MotionEvent.ACTION_DOWN -> {
                touchState.element = event.y
                fragment.findCachedView<SearchView>(R.id.searchView)?.clearFocus()
            }
        }
        // Returning false lets the list handle every event itself.
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {

    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

    }
}
