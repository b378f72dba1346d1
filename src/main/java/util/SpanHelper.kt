package util

import android.text.Spannable
import app.audio.SpanUtils

/** Span setting under the name PageFragment calls; the work is SpanUtils.applySpan's. */
object SpanHelper {
    fun addSpan(spannable: Spannable, span: Any, start: Int, flags: Int) = SpanUtils.applySpan(spannable, span, start, flags)
}
