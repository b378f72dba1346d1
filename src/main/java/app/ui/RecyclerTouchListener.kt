package app.ui

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.GestureDetectorCompat

/**
 * Watches item touches for a single tap and reports it to an optional OnTapListener. It never
 * takes the touch stream from the RecyclerView.
 */
class RecyclerTouchListener(context: Context?, rcv: RecyclerView,
                            /**
                             * this listener
                             * will be called
                             * whenever there
                             * is a click
                             */
                            private val listener: OnTapListener?) : RecyclerView.OnItemTouchListener {
    /**
     * this gestures object
     * will be used to detect the fling,swipe,single tap etc
     */
    private val gestures = GestureDetectorCompat(context!!, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            try {
                Math.abs(e1!!.y - e2.y)
            } catch (e: java.lang.Exception) {
            }
            return false
        }

        // A single tap is confirmed only after the double-tap timeout passes without a second tap.
        // A null listener means taps are ignored.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (listener != null) listener.onSingleTap()
            return false
        }
    })

    /**
     * This method is called when a RecyclerView intercepts a touch event
     */
    override fun onInterceptTouchEvent(recyclerView: RecyclerView, event: MotionEvent): Boolean {

        //send any motion event to TouchDetector . This will fire the events to listeners
        gestures.onTouchEvent(event)
        // Returning false leaves every event with the RecyclerView, so scrolling and item clicks
        // keep working while gestures only observe.
        return false
    }

    /**
     * Never reached, because onInterceptTouchEvent never returns true.
     */
    override fun onTouchEvent(recyclerView: RecyclerView, event: MotionEvent) {
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    /**
     * An interface that will notify
     * when we detect
     * the particular touch event
     */
    interface OnTapListener {
        fun onSingleTap()
    }

    companion object
}
