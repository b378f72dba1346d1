// Stand-in for the indefinite pager indicator (com.rbrooks.indefinitepagerindicator, not served
// here): a View drawing one dot per page of an attached ViewPager2. The dots slide with the pages;
// a few around the current page are drawn full size, farther ones shrink away, so any number of
// pages fits. Only the members the app calls.
package com.rbrooks.indefinitepagerindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs
import kotlin.math.roundToInt

class IndefinitePagerIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    private val dotRadius = 4 * density
    private val selectedDotRadius = 5.5f * density
    private val dotSpacing = 14 * density
    /** Dots drawn full size on each side of the current one; the next two shrink. */
    private val fullDotsPerSide = 2
    private val shrinkingDotsPerSide = 2

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x804A4A4A.toInt() }
    private val selectedDotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF4A4A4A.toInt() }

    private var viewPager: ViewPager2? = null
    /** The current page plus the fraction scrolled towards the next one. */
    private var position = 0f

    private val pageCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(pos: Int, positionOffset: Float, positionOffsetPixels: Int) {
            position = pos + positionOffset
            invalidate()
        }

        override fun onPageSelected(pos: Int) {
            position = pos.toFloat()
            invalidate()
        }
    }

    /** Follows pager's pages from now on (and stops following a pager attached before). */
    fun attachToViewPager2(pager: ViewPager2) {
        viewPager?.unregisterOnPageChangeCallback(pageCallback)
        viewPager = pager
        position = pager.currentItem.toFloat()
        pager.registerOnPageChangeCallback(pageCallback)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val dots = 2 * (fullDotsPerSide + shrinkingDotsPerSide) + 1
        val width = (dots * dotSpacing).roundToInt() + paddingLeft + paddingRight
        val height = (2 * selectedDotRadius).roundToInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = viewPager?.adapter?.itemCount ?: 0
        if (count == 0) return
        val centerX = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val centerY = paddingTop + (height - paddingTop - paddingBottom) / 2f
        // Right to left, page 0 sits on the right, as the pager shows it.
        val direction = if (layoutDirection == LAYOUT_DIRECTION_RTL) -1 else 1
        val selected = position.roundToInt()
        for (i in 0 until count) {
            val distance = abs(i - position)
            val radius = when {
                i == selected -> selectedDotRadius
                distance <= fullDotsPerSide -> dotRadius
                distance < fullDotsPerSide + shrinkingDotsPerSide + 1 ->
                    dotRadius * (fullDotsPerSide + shrinkingDotsPerSide + 1 - distance) / (shrinkingDotsPerSide + 1)
                else -> continue
            }
            val x = centerX + direction * (i - position) * dotSpacing
            canvas.drawCircle(x, centerY, radius, if (i == selected) selectedDotPaint else dotPaint)
        }
    }
}
