/*
 * Converts between the Gregorian date held in javaCalendar and the year, month and dayOfMonth
 * fields of a Persian calendar, using plain integer day counts. fromGregorian reads the Gregorian
 * fields and writes the Persian ones, and toGregorian runs the reverse and writes the result back
 * through javaCalendar.set. The constructor calls fromGregorian, so the Persian fields match
 * javaCalendar from the start. getMonthLength and dayOfYear share one leap test that picks between
 * the leap and common tables in CalendarTables. Months are 0-based on both sides, as in
 * Calendar.MONTH.
 */
package app.calendar

import calendar.CalendarType
import calendar.BaseCalendar
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class PersianCalendar : BaseCalendar(TimeZone.getDefault(), Locale("fa")) {
    /**
     * Initialized before the init block runs, so init copies SATURDAY into javaCalendar.
     */
    override var firstDayOfWeek = Calendar.SATURDAY

    init {
        fromGregorian()
        javaCalendar.firstDayOfWeek = firstDayOfWeek
    }

    override val calendarType = CalendarType.PERSIAN
    override val leapYearAdjustments = mapOf(
        Calendar.WEEK_OF_YEAR to 54,
        Calendar.WEEK_OF_MONTH to 6,
        Calendar.DAY_OF_MONTH to 31,
        Calendar.DAY_OF_YEAR to 366,
        Calendar.DAY_OF_WEEK_IN_MONTH to 5
    )
    override val commonYearAdjustments = mapOf(
        Calendar.WEEK_OF_YEAR to 1,
        Calendar.WEEK_OF_MONTH to 0,
        Calendar.DAY_OF_MONTH to 1,
        Calendar.DAY_OF_YEAR to 1,
        Calendar.DAY_OF_WEEK_IN_MONTH to 1
    )

    /**
     * Reduces the year into a `cycle`-length range, then takes ((cycleYear + 38) * A) mod B and
     * uses the leap table when that is below A. For 1399, cycleYear is 1399 and 1437 * 682 =
     * 980034; 980034 - 348 * 2816 = 66, which is below 682, so the leap table is used.
     */
    override fun getMonthLength(year: Int, month: Int): Int {
        val baseYear = year - 474
        val cycle = 2820.0
        val A = 682.0
        val B = 2816.0
        val cycleYear = baseYear - Math.floor(baseYear / cycle) * cycle + 474
        val aux = ((cycleYear + 38) * A) - Math.floor(((cycleYear + 38) * A) / B) * B
        val firstHalf = aux < A

        return if (firstHalf) CalendarTables.persianLeapMonthDays[month] else CalendarTables.persianMonthDays[month]
    }

    /**
     * Adds dayOfMonth to the current month's offset, using the same leap test as getMonthLength to
     * choose the offsets table.
     */
    override val dayOfYear: Int get() {
        val monthIndex = month
        val day = dayOfMonth

        val baseYear = year - 474
        val cycle = 2820.0
        val A = 682.0
        val B = 2816.0
        val cycleYear = baseYear - Math.floor(baseYear / cycle) * cycle + 474
        val aux = ((cycleYear + 38) * A) - Math.floor(((cycleYear + 38) * A) / B) * B
        val firstHalf = aux < A

        return (if (firstHalf) CalendarTables.persianLeapMonthOffsets[monthIndex] else CalendarTables.persianMonthOffsets[monthIndex]) + day
    }

    override fun fromGregorian() {
        var gy = javaCalendar.get(Calendar.YEAR)
        val gm = javaCalendar.get(Calendar.MONTH)
        val gd = javaCalendar.get(Calendar.DAY_OF_MONTH)

        if (gm > 11 || gm < -11) throw IllegalArgumentException()

        gy -= 1600

        // Counts the days from 1 January 1600 to the start of year gy: 365 per year, plus one for
        // each multiple of 4, minus one for each multiple of 100, plus one for each multiple of
        // 400.
        var days = 365 * gy +
                Math.floor(((gy + 3) / 4).toDouble()).toInt() -
                Math.floor(((gy + 99) / 100).toDouble()).toInt() +
                Math.floor(((gy + 399) / 400).toDouble()).toInt()

        days += gd - 1

        for (i in 0 until gm) days += CalendarTables.gregorianMonthDays[i]

        // This test works on the shifted gy because 1600 is a multiple of 400, so remainders mod
        // 4, 100 and 400 are unchanged.
        if (gm > 1 && ((gy % 4 == 0 && gy % 100 != 0) || gy % 400 == 0)) // leap year
            days++

        days -= 79

        // Splits the day count into 12053-day blocks, each worth 33 years through the 33 * jNp
        // term, and then into 1461-day blocks of 4 years each.
        val jNp = Math.floor((days / 12053).toDouble()).toInt()
        days = days % 12053

        var jy = 979 + 33 * jNp + 4 * (days / 1461)

        days %= 1461

        // The first year of a 1461-day block gets 366 days; the extra day is dropped before the
        // rest is divided into 365-day years.
        if (days >= 366) {
            jy += Math.floor(((days - 1) / 365).toDouble()).toInt()
            days = (days - 1) % 365
        }

        var i = 0
        // Stops at index 11, so the last month absorbs whatever remains.
        while (i < 11 && days >= CalendarTables.persianMonthDays[i]) {
            days -= CalendarTables.persianMonthDays[i]
            i++
        }

        val jm = i
        val jd = days + 1

        year = jy
        month = jm
        dayOfMonth = jd
    }

    /**
     * Rebuilds the day count from the Persian fields, then peels off 146097-day, century, 1461-day
     * and 365-day blocks counted from 1600, tracking whether the final year is a leap year.
     */
    override fun toGregorian() {
        val jy = year - 979
        val jm = month
        var jd = dayOfMonth

        if (jm > 11 || jm < -11) throw IllegalArgumentException()

        var days = 79

        val jNp = jy / 33
        val jyMod = jy % 33

        days += 365 * jy
        days += Math.floor((((jyMod + 3) / 4).toDouble())).toInt()
        days += 8 * jNp

        for (i in 0 until jm) days += CalendarTables.persianMonthDays[i]

        days += jd - 1

        var gy = 400 * Math.floor((days / 146097).toDouble()).toInt() + 1600
        days %= 146097

        var leap = 1
        // After the first century of a 400-year block, a century is 36524 days; leap is cleared
        // when the day falls in that century's first year.
        if (days >= 36525) {
            days--
            gy += 100 * Math.floor((days / 36524).toDouble()).toInt()
            days %= 36524

            if (days >= 365) days++
            else leap = 0
        }

        gy += 4 * Math.floor((days / 1461).toDouble()).toInt()
        days %= 1461

        if (days >= 366) {
            leap = 0

            days--
            gy += Math.floor((days / 365).toDouble()).toInt()
            days %= 365
        }

        var i = 0
        // In leap years February (index 1) gets one extra day; i is 1 there, so adding i adds
        // exactly one.
        while (days >= CalendarTables.gregorianMonthDays[i] + if (i == 1 && leap == 1) i else 0) {
            days -= CalendarTables.gregorianMonthDays[i] + if (i == 1 && leap == 1) i else 0
            i++
        }

        val gd = days + 1

        // Writes the date back with the 0-based month that Calendar.set expects.
        javaCalendar.set(gy, i, gd)
    }
}
