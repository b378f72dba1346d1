package app.audio

import net.cyteria.quran.store.LanguageManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object AppConfig {
    val baseUrl : String
    val copyright : String

    init {
        val dirBase = when (LanguageManager.currentLanguageCalendar) {
            CalendarMode.Arabic -> "quran-arabic/"
            CalendarMode.Persian -> "quran-farsi/"
            CalendarMode.English -> "quran-english/"
        }
        baseUrl = "http://www.publisher.example/${dirBase}"

        val currentYear = when (LanguageManager.currentLanguageCalendar) {
            CalendarMode.Persian -> "2016"
            CalendarMode.English -> "2016"
            CalendarMode.Arabic -> "2016"
        }

        val usEnglishLocale = Locale("en-US")
        val latinNumbersYearFormatter = SimpleDateFormat("yyyy", usEnglishLocale)
        val lastYear =  latinNumbersYearFormatter.format(Date())

        // The range is added only when the formatted current year differs, as a string, from the
        // start year; otherwise the notice shows the start year alone.
        copyright = "Copyright © " +
                currentYear + (if (lastYear != currentYear) "-" + lastYear else "") +
                " Example Studio & Example Labs.\n" +
                "All rights reserved."
    }
}
