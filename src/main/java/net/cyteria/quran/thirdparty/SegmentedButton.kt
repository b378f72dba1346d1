package net.cyteria.quran.thirdparty

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup

/**
 * A horizontal row of text segments, of which one is checked. [setup] runs a block on the button;
 * the block sets the checked index, builds the segments with [initWithItems] and registers the
 * checked listener with [onSegmentChecked].
 */
class SegmentedButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RadioGroup(context, attrs) {

    private var initialCheckedIndex = 0
    private var segmentFont: Typeface? = null
    private var segmentFontChecked: Typeface? = null
    private var textSizePx = 0
    private var checkedListener: ((SegmentedButton, RadioButton) -> Unit)? = null
    // Set while the segments are rebuilt, so the initial check reaches no listener.
    private var building = false
    // RadioGroup.check reports the same id twice; each id is passed on once.
    private var notifiedId = NO_ID
    private val accentColor: Int

    init {
        orientation = HORIZONTAL
        val value = TypedValue()
        accentColor = if (context.theme.resolveAttribute(android.R.attr.colorAccent, value, true)) value.data else Color.DKGRAY
        background = GradientDrawable().apply {
            setStroke(dp(1), accentColor)
            cornerRadius = dp(4).toFloat()
        }
        super.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == notifiedId) return@setOnCheckedChangeListener
            notifiedId = checkedId
            applyFonts()
            val segment = findViewById<RadioButton>(checkedId)
            if (!building && segment != null && segment.isChecked) checkedListener?.invoke(this, segment)
        }
    }

    /** Index of the checked segment, or null while none is checked. */
    val selectedIndex: Int?
        get() = findViewById<RadioButton>(checkedRadioButtonId)?.let { indexOfChild(it) }?.takeIf { it >= 0 }

    /** Runs [init] on this button. */
    fun setup(init: SegmentedButton.() -> Unit) {
        init()
    }

    /** The segment checked when [initWithItems] builds the segments. */
    fun setInitialCheckedIndex(index: Int) {
        initialCheckedIndex = index
    }

    /** Replaces the segments with one per title that [items] gives, and checks the initial one. */
    fun initWithItems(items: (SegmentedButton) -> List<String>) {
        building = true
        clearCheck()
        removeAllViews()
        items(this).forEachIndexed { index, title ->
            val segment = RadioButton(context).apply {
                id = android.view.View.generateViewId()
                text = title
                buttonDrawable = null
                gravity = Gravity.CENTER
                setPadding(dp(12), dp(6), dp(12), dp(6))
                background = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_checked), GradientDrawable().apply {
                        setColor(accentColor)
                        cornerRadius = dp(4).toFloat()
                    })
                    addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
                }
                setTextColor(ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()), intArrayOf(Color.WHITE, accentColor)))
                if (textSizePx > 0) setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx.toFloat())
            }
            addView(segment, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            if (index == initialCheckedIndex) check(segment.id)
        }
        applyFonts()
        building = false
    }

    /** [listener] gets this button and the segment that became checked. */
    fun onSegmentChecked(listener: (SegmentedButton, RadioButton) -> Unit) {
        checkedListener = listener
    }

    /** Checks the segment at [index], which notifies the checked listener. */
    fun selectSegment(index: Int) {
        (getChildAt(index) as? RadioButton)?.let { check(it.id) }
    }

    fun setSegmentFont(typeface: Typeface?) {
        segmentFont = typeface
        applyFonts()
    }

    fun setSegmentFontChecked(typeface: Typeface?) {
        segmentFontChecked = typeface
        applyFonts()
    }

    /** Text size of the segments, in pixels. */
    fun setTextSize(px: Int) {
        textSizePx = px
        for (i in 0 until childCount) (getChildAt(i) as? RadioButton)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, px.toFloat())
    }

    private fun applyFonts() {
        for (i in 0 until childCount) {
            val segment = getChildAt(i) as? RadioButton ?: continue
            (if (segment.isChecked) segmentFontChecked else segmentFont)?.let { segment.typeface = it }
        }
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
