/*
 * Keeps a Hijri year, month and day in step with the Gregorian javaCalendar, converting through
 * threetenbp's HijrahChronology in both directions. Construction reads the current Gregorian date
 * into the Hijri fields. After that, fromGregorian has to follow any change to javaCalendar, and
 * toGregorian any change to the Hijri fields. Month lengths and day of year come from HijriTables,
 * picked by an arithmetic leap rule rather than by the chronology.
 */
package calendar.hijri

import calendar.BaseCalendar
import calendar.CalendarType
import org.threeten.bp.LocalDate
import org.threeten.bp.chrono.HijrahChronology
import org.threeten.bp.chrono.HijrahEra
import org.threeten.bp.temporal.ChronoField
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

class HijriCalendar : BaseCalendar(
    TimeZone.getDefault(), Locale("ar")
) {
    /**
     * 7 equals Calendar.SATURDAY, so weeks start on Saturday; init copies it into javaCalendar.
     */
    override var firstDayOfWeek: Int = 7

    init {
        fromGregorian()
        javaCalendar.firstDayOfWeek = firstDayOfWeek
    }

    override val calendarType: CalendarType
        get() = CalendarType.HIJRI

    override fun getMonthLength(year: Int, month: Int): Int {
        val isLeapYear = isLeapYear(year)
        // Both tables are indexed by the zero-based month, so month outside the tables' range
        // throws.
        return if (isLeapYear) HijriTables.leapLengths[month] else HijriTables.commonLengths[month]
    }

    override val dayOfYear: Int
        get() {
            val isLeapYear = isLeapYear(year)
            // Uses the same zero-based month index and leap choice as getMonthLength.
            val monthOffset = if (isLeapYear) HijriTables.leapOffsets[month] else HijriTables.commonOffsets[month]
            return dayOfMonth + monthOffset
        }


    override fun fromGregorian() {
        val hemisphereDate = HijrahChronology.INSTANCE.date(
            LocalDate.of(
                javaCalendar[Calendar.YEAR],
                javaCalendar[Calendar.MONTH] + 1,
                javaCalendar[Calendar.DAY_OF_MONTH]
            )
        )
        year = hemisphereDate.get(ChronoField.YEAR)
        // Months are stored zero-based as in java.util.Calendar, so chronology month 1 becomes 0;
        // toGregorian adds the 1 back.
        month = hemisphereDate.get(ChronoField.MONTH_OF_YEAR) - 1
        dayOfMonth = hemisphereDate.get(ChronoField.DAY_OF_MONTH)
    }

    override fun toGregorian() {
        // Years below 1 map to BEFORE_AH with year-of-era 1 - year, so year 0 becomes 1 BH and
        // year -1 becomes 2 BH.
        val date = LocalDate.from(
            if (year >= 1)
                HijrahChronology.INSTANCE.date(HijrahEra.AH, year, month + 1, dayOfMonth)
            else
                HijrahChronology.INSTANCE.date(HijrahEra.BEFORE_AH, 1 - year, month + 1, dayOfMonth)
        )
        // Calendar.set takes a zero-based month, hence the -1 on the ISO month.
        javaCalendar.set(
            date.get(ChronoField.YEAR),
            date.get(ChronoField.MONTH_OF_YEAR) - 1,
            date.get(ChronoField.DAY_OF_MONTH)
        )
    }

    override val leapYearAdjustments: Map<Int, Int>
        get() {
            return mapOf(3 to 52, 4 to 6, 5 to 30, 6 to 355, 8 to 5)
        }
    override val commonYearAdjustments: Map<Int, Int>
        get() {
            return mapOf(3 to 1, 4 to 0, 5 to 1, 6 to 1, 8 to 1)
        }

    private fun isLeapYear(year: Int): Boolean {
        // Leap when (14 + 11·|year|) mod 30 is below 11; for year 1445, 14 + 15895 = 15909, and
        // 15909 mod 30 = 9, so it is leap.
        val leapYear = (14 + 11 * abs(year)) % 30
        return leapYear < 11
    }
}
