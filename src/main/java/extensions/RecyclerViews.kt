package extensions

import androidx.recyclerview.widget.RecyclerView
import java.text.NumberFormat
import java.text.ParsePosition

/**
 * Pads the end of the list by [bottomPadding] pixels, drawn under the rows, so the last row can
 * scroll clear of anything laid over the list's bottom edge.
 */
fun setupRecyclerView(recyclerView: RecyclerView, bottomPadding: Int) {
    recyclerView.clipToPadding = false
    recyclerView.setPadding(recyclerView.paddingLeft, recyclerView.paddingTop, recyclerView.paddingRight, bottomPadding)
}

/**
 * The whole text read as a whole number in this format's locale, or null if it is not one.
 */
fun NumberFormat.parseIntOrNull(text: String): Int? {
    isParseIntegerOnly = true
    val position = ParsePosition(0)
    val number = parse(text, position) ?: return null
    return if (position.index == text.length) number.toInt() else null
}
