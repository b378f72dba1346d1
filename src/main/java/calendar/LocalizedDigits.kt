/*
 * Formats numbers as text, replacing digit characters with those in easternArabicDigits when the
 * locale language is Persian or Arabic.
 */
package calendar

import java.util.Locale

object LocalizedDigits {

    val easternArabicDigits = charArrayOf(
        '۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹'
    )

    fun formatTwoDigits(locale: Locale, value: Int): String {
        // Values of 9 or below get a leading zero: 7 gives "07", while 12 stays "12".
        val raw = if (value <= 9) "0$value" else value.toString()

        return when (locale.language) {
            "fa", "ar" -> toEasternDigits(raw)
            else -> raw
        }
    }

    fun toEasternDigits(value: String): String {
        return buildString {
            value.forEach { ch ->
                if (ch.isDigit()) {
                    append(easternArabicDigits[ch.toString().toInt()])
                } else {
                    append(ch)
                }
            }
        }
    }
}
