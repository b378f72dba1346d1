package app.calendar

/**
 * Month lengths of the Persian and Gregorian calendars, and the days before each Persian month;
 * a Persian leap year gives the last month 30 days.
 */
object CalendarTables {
    val persianMonthDays = intArrayOf(31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29)
    val persianLeapMonthDays = intArrayOf(31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 30)
    val persianMonthOffsets = intArrayOf(0, 31, 62, 93, 124, 155, 186, 216, 246, 276, 306, 336)
    val persianLeapMonthOffsets = persianMonthOffsets
    val gregorianMonthDays = intArrayOf(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
}
