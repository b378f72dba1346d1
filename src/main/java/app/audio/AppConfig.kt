package app.audio

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object AppConfig {
    val baseUrl : String
    val copyright : String

    init {
        // The publisher directory follows the calendar of the current language.
        val dirBase = when (LanguageManager.currentLanguageCalendar) {
            CalendarModes.ArabicIslamic -> "quran-arabic/"
            CalendarModes.IranianSolar -> "quran-farsi/"
            CalendarModes.Gregorian -> "quran-english/"
        }
        baseUrl = "http://www.publisher.example/${dirBase}"

        // Every calendar mode yields the same start year.
        val currentYear = when (LanguageManager.currentLanguageCalendar) {
            CalendarModes.IranianSolar -> "2016"
            CalendarModes.Gregorian -> "2016"
            CalendarModes.ArabicIslamic -> "2016"
        }

        val usEnglishLocale = Locale("en-US")
        val latinNumbersYearFormatter = SimpleDateFormat("yyyy", usEnglishLocale)
        val lastYear =  latinNumbersYearFormatter.format(Date())

        copyright = "Copyright © " +
                currentYear + (if (lastYear != currentYear) "-" + lastYear else "") +
                " Example Studio & Example Labs.\n" +
                "All rights reserved."
    }
}
