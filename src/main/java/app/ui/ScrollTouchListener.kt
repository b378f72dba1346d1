package app.ui

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import net.cyteria.quran.view.fragment.SearchFragment
import kotlin.math.abs

class ScrollTouchListener(private val fragment: SearchFragment) : RecyclerView.OnItemTouchListener {
    /**
     * Tracks the initial Y-coordinate of the touch event on RecyclerView.
     *
     * It's used to determine scroll intent based on movement.
     */
    private var startY = 0f

    /**
     * Handles the raw touch events on the RecyclerView before they are dispatched to children.
     *
     * Responsibilities:
     * - Detect initial touch (`ACTION_DOWN`) and record Y.
     * - Detect vertical movement (`ACTION_MOVE`) and disallow parent touch interception
     *   if user is intentionally scrolling (thereby preventing RecyclerView scroll conflicts).
     * - Clear keyboard focus from the SearchView when any scrolling begins.
     *
     * @param rv The RecyclerView receiving the event.
     * @param e The motion event.
     * @return Always false since this listener never consumes the touch event.
     */
    override fun onInterceptTouchEvent(
        rv: RecyclerView,
        e: MotionEvent
    ): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                startY = e.y
                fragment.searchView?.clearFocus()
            }
            MotionEvent.ACTION_MOVE -> {
                fragment.searchView?.clearFocus()
                // Measured from the ACTION_DOWN point, not from the previous move, so slow drags
                // still add up past the threshold.
                val deltaY = e.y - startY
                // The threshold is in the pixel units of MotionEvent.y. The disallow flag is not
                // reset here; Android clears it when the next gesture starts.
                if (abs(deltaY) > 10) { // Threshold to detect scroll intent
                    // User is trying to scroll - don't let parent intercept
                    rv.parent.requestDisallowInterceptTouchEvent(true)
                }
            }
        }
        // Returning false leaves every event to the RecyclerView's normal handling. This listener
        // only observes and adjusts focus and parent interception.
        return false
    }

    // You must override this even if it's unused
    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
