package app.calendar

import calendar.BaseCalendar
import calendar.hijri.HijriCalendar

/**
 * Converts a Gregorian date (zero-based month) to the Hijri calendar.
 */
class CalendarConverter {
    private val hijriCalendar = HijriCalendar()

    fun setGregorianDate(year: Int, month: Int, dayOfMonth: Int) {
        hijriCalendar.javaCalendar.set(year, month, dayOfMonth)
        hijriCalendar.fromGregorian()
    }

    fun convertedDate(): BaseCalendar = hijriCalendar
}
