package app.ui

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Keeps the parent from intercepting touches once the finger has moved
 * vertically by more than 10 pixels since the last down event.
 */
class TouchScrollListener(
  val startY: Ref.FloatRef = Ref.FloatRef()
) : RecyclerView.OnItemTouchListener {
  override fun onInterceptTouchEvent(parent: RecyclerView, ev: MotionEvent): Boolean {
    when (ev.action) {
      MotionEvent.ACTION_MOVE -> {
        // The 10-pixel threshold is measured from the last ACTION_DOWN. A MOVE before any DOWN
        // compares against the ref's existing value.
        if (abs(ev.y - startY.element) > 10f) {
          // This is requested on the RecyclerView's parent, not on the RecyclerView itself.
          parent.parent.requestDisallowInterceptTouchEvent(true)
        }
      }

      MotionEvent.ACTION_DOWN -> {
        startY.element = ev.y
      }
    }
    // This always returns false, so this listener never claims the gesture for itself.
    return false
  }

  override fun onTouchEvent(rv: RecyclerView, e: MotionEvent){

  }

  override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

  }
}
