package app.util

import android.view.View
import java.text.NumberFormat
import java.text.ParsePosition

object RecitationKeys {
    /**
     * The whole text read as a number in format's locale, or null when it is not one.
     */
    fun parseNumber(format: NumberFormat, text: String): Int? {
        val position = ParsePosition(0)
        val number = format.parse(text, position) ?: return null
        return if (position.index == text.length) number.toInt() else null
    }

    fun setPaddingTop(view: View, top: Int) {
        view.setPadding(view.paddingLeft, top, view.paddingRight, view.paddingBottom)
    }
}
