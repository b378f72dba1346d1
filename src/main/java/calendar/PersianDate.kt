/*
 * Converts a Date to its Persian day, month name and year once, in the constructor, through
 * PersianCalendar.
 */
package calendar

import app.calendar.PersianCalendar
import java.util.Date

/**
 * A date in the Persian calendar: day of month, month name and year.
 */
class PersianDate(date: Date) {
    val day: Int
    val month: String
    val year: Int

    init {
        val persianCalendar = PersianCalendar()
        persianCalendar.javaCalendar.time = date
        persianCalendar.fromGregorian()
        day = persianCalendar.dayOfMonth
        // month is zero-based, so it indexes the twelve names directly.
        month = monthNames[persianCalendar.month]
        year = persianCalendar.year
    }

    companion object {
        private val monthNames = arrayOf(
            "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
        )
    }
}
