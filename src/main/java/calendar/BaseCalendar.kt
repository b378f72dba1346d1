package calendar

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * A calendar whose year, month (zero-based) and dayOfMonth are kept in step with the Gregorian
 * javaCalendar through fromGregorian and toGregorian.
 */
abstract class BaseCalendar(timeZone: TimeZone, locale: Locale) {
    val javaCalendar: Calendar = GregorianCalendar(timeZone, locale)

    var year = 0
    var month = 0
    var dayOfMonth = 0

    abstract var firstDayOfWeek: Int
    abstract val calendarType: CalendarType
    abstract val dayOfYear: Int

    /**
     * Field to maximum and field to minimum values.
     */
    abstract val leapYearAdjustments: Map<Int, Int>
    abstract val commonYearAdjustments: Map<Int, Int>

    abstract fun getMonthLength(year: Int, month: Int): Int
    abstract fun fromGregorian()
    abstract fun toGregorian()

    /**
     * Reads a java.util.Calendar field in this calendar's terms.
     */
    operator fun get(field: Int): Int = when (field) {
        Calendar.YEAR -> year
        Calendar.MONTH -> month
        Calendar.DAY_OF_MONTH -> dayOfMonth
        Calendar.DAY_OF_YEAR -> dayOfYear
        else -> throw IllegalArgumentException("Unsupported field: $field")
    }
}
