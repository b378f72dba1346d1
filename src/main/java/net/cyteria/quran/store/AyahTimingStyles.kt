/*
 * Holds the translation timings chosen for the current CalendarMode and restyles played ayah text.
 * Call loadTimings before the lookups: timings starts empty, so lookups return null until then. A
 * CalendarMode change only takes effect after loadTimings runs again. highlightPlayedAyah does not
 * use this state and edits the spannable in place.
 */
package net.cyteria.quran.store

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import app.audio.CalendarMode
import app.audio.resolveThemeColor
import app.model.Translation
import app.recitation.Recitation
import net.cyteria.quran.App
import net.cyteria.quran_persian.R

object AyahTimingStyles {
    var timings : List<Translation> = emptyList()

    /**
     * Every StyleSpan across the whole text is replaced by a foreground colour span over the same
     * range, so styled runs take the played colour; the same SpannableString is changed and
     * returned.
     */
    fun highlightPlayedAyah(attrString: SpannableString): SpannableString {
        attrString.let {
            it.getSpans(0, it.length, StyleSpan::class.java).forEach { span ->
                val start = it.getSpanStart(span)
                val end = it.getSpanEnd(span)

                it.removeSpan(span)
                // The colour keeps the low 24 RGB bits of the theme colour and replaces its alpha
                // byte with the high byte of 0xe5000000.
                it.setSpan(
                    ForegroundColorSpan(
                        App.appContext.resolveThemeColor(R.color.colorPlayedAyah).and(0xffffff).or(0xe5000000.toInt())
                    ),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        return attrString
    }

    fun loadTimings() {
        timings = when(CalendarMode.current) {
            CalendarMode.Arabic,
            CalendarMode.English -> listOf(
                Translation(1), Translation(3), Translation(5),
                Translation(4)
            )
            CalendarMode.Persian -> listOf(
                Translation(1),
                Translation(2, format = Translation.TextFormat.Html)
            )
        }
    }

    fun findTimingById(id: Int) = timings.firstOrNull { it.id == id }

    /**
     * position is 1-based: position 1 gives the first timing, and 0 or any position past the end
     * gives null.
     */
    fun getTimingAt(position: Int) = timings.getOrNull(position - 1)

    fun findTimingFor(recitation: Recitation): Translation? {
        // English looks up by recitation.size, null if absent; Persian always uses id 1; Arabic
        // always gets null.
        when (CalendarMode.current) {
            CalendarMode.English -> {
                recitation.size?.let {
                    return findTimingById(it)
                }
            }
           CalendarMode.Persian -> return findTimingById(1)
           else -> {}
        }

        return null
    }
}
