package net.cyteria.quran.store

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import app.audio.LocaleFormatter
import app.audio.ResourceUtils
import app.model.Translation
import app.recitation.Recitation
import net.cyteria.quran.App
import net.cyteria.quran_persian.R

object AyahTimingStyles {
    var timings : List<Translation> = emptyList()

    fun highlightPlayedAyah(attrString: SpannableString): SpannableString {
        attrString.let {
            // Each StyleSpan is replaced by a colour span over the same range, so its bold or
            // italic styling is lost.
            it.getSpans(0, it.length, StyleSpan::class.java).forEach { span ->
                val start = it.getSpanStart(span)
                val end = it.getSpanEnd(span)

                it.removeSpan(span)
                it.setSpan(
                    ForegroundColorSpan(
                        ResourceUtils.resolveThemeColor(App.appContext, R.color.colorPlayedAyah).and(0xffffff).or(0xe5000000.toInt())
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
        timings = when(LocaleFormatter.calendarMode) {
            CalendarMode.Arabic,
            CalendarMode.Islamic -> listOf(
                Translation(1), Translation(3), Translation(5),
                Translation(4)
            )
            CalendarMode.Iranian -> listOf(
                Translation(1),
                Translation(2, format = Translation.TextFormat.Html)
            )
        }
    }

    fun findTimingById(id: Int) = timings.firstOrNull { it.id == id }

    /**
     * position is 1-based: 1 gives the first timing, while 0 or anything past the end gives null.
     */
    fun getTimingAt(position: Int) = timings.getOrNull(position - 1)

    fun findTimingFor(recitation: Recitation): Translation? {
        // Islamic looks up by recitation.size, null if absent; Iranian always uses id 1; Arabic
        // always gets null.
        when (LocaleFormatter.calendarMode) {
            CalendarMode.Islamic -> {
                recitation.size?.let {
                    return findTimingById(it)
                }
            }
           CalendarMode.Iranian -> return findTimingById(1)
           else -> {}
        }

        return null
    }
}
