/*
 * Lets a single scrollable child sit inside a ViewPager2 so the child's own scrolling wins over
 * page swipes. The two extension properties find the nearest ViewPager2 ancestor and the first
 * child. On each touch, onInterceptTouchEvent uses them: it stores the down position in initialX
 * and initialY, and on each move it calls requestDisallowInterceptTouchEvent on the parent to keep
 * or release the gesture. The host always returns the FrameLayout result itself and only steers
 * its ancestors.
 */
package net.cyteria.quran.other

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

import androidx.viewpager2.widget.ViewPager2

/**
 * Walks up the parent chain until it finds a ViewPager2, and yields null when the host is not
 * inside one.
 */
private val NestedScrollableHost.parentViewPager: ViewPager2?
    get() {
        var v: View? = parent as? View
        while (v != null && v !is ViewPager2) {
            v = v.parent as? View
        }
        return v as? ViewPager2
    }

private val NestedScrollableHost.child: View? get() = if (childCount > 0) getChildAt(0) else null

class NestedScrollableHost(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var initialX = 0f
    private var initialY = 0f

    fun canScrollInDirection(orientation: Int, delta: Float): Boolean {
        // The sign is negated because a finger moving by a positive delta (right or down) scrolls
        // content toward its start: a delta of 12 gives -1, which asks whether the child can
        // scroll left or up.
        val sign = -Math.signum(delta).toInt()
        return when (orientation) {
            ViewPager2.ORIENTATION_HORIZONTAL -> child?.canScrollHorizontally(sign) ?: false
            ViewPager2.ORIENTATION_VERTICAL -> child?.canScrollVertically(sign) ?: false
            else -> throw IllegalArgumentException()
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val orientation = parentViewPager?.orientation
        // Outside any ViewPager2 the host behaves like a plain FrameLayout.
        orientation ?: return super.onInterceptTouchEvent(ev)
        // nothing to do when the child cannot scroll along the pager's axis at all
        if (!canScrollInDirection(orientation, -1f) && !canScrollInDirection(orientation, 1f)) {
            return super.onInterceptTouchEvent(ev)
        }
        val horizontal = orientation == ViewPager2.ORIENTATION_HORIZONTAL

        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                initialX = ev.x
                initialY = ev.y
                // Claims the gesture at once so the pager cannot start a swipe before the
                // direction is known.
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - initialX
                val dy = ev.y - initialY
                // movement along the pager's axis counts half
                val scaledDx = Math.abs(dx) * (if (horizontal) .5f else 1f)
                val scaledDy = Math.abs(dy) * (if (horizontal) 1f else .5f)

                if (scaledDx > touchSlop || scaledDy > touchSlop) {
                    // For a horizontal pager, dx 40 and dy 30 give scaledDx 20 and scaledDy 30, so
                    // once touchSlop is passed the gesture counts as running across the pager.
                    if (horizontal == (scaledDy > scaledDx)) {
                        // gesture runs across the pager: leave it to the child
                        parent.requestDisallowInterceptTouchEvent(true)
                    } else {
                        // Along the pager's axis the child keeps the gesture while it can still
                        // scroll that way. At its edge the pager is allowed to take over and
                        // change page.
                        if (canScrollInDirection(orientation, if (horizontal) dx else dy)) {
                            parent.requestDisallowInterceptTouchEvent(true)
                        } else parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
        }

        return super.onInterceptTouchEvent(ev)
    }
}
