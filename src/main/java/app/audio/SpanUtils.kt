package app.audio

import android.text.Spannable

/**
 * Sets [span] from [start] to the end of the text.
 */
fun Spannable.setSpanToEnd(span: Any, start: Int, flags: Int) = setSpan(span, start, length, flags)

object SpanUtils {
    @JvmStatic
    fun applySpan(spannable: Spannable, span: Any, start: Int, flags: Int) = spannable.setSpanToEnd(span, start, flags)
}
