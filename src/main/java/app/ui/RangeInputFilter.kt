/*
 * Accepts an edit only if the full text after the edit parses as an Int within the range set by
 * min and max, in either order. Any other edit is rejected.
 */
package app.ui

import android.text.InputFilter
import android.text.Spanned

class RangeInputFilter : InputFilter {
    var min = 0
    var max = 0
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        try {
            val text = "" + dest.subSequence(0, dstart) + source + dest.subSequence(dend, dest.length)
            val minValue= min
            val maxValue= max
            val value = text.toInt()
            // Returning null keeps the edit, and returning "" discards the inserted text. For
            // example, with min 1 and max 12, typing "3" after "1" gives 13 and is rejected.
            return if (if (maxValue> minValue) minValue<= value && value <= maxValue else maxValue<= value && value <= minValue) null else ""
        } catch (e: NumberFormatException) {
        }
        return ""
    }

    constructor(min: Int, max: Int) {
        this.min = min
        this.max = max
    }
}
