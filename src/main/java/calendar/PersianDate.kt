package calendar

import java.util.Calendar
import java.util.Date

/**
 * The Persian (solar hijri) date of a moment in the default time zone: day, month name and year.
 */
class PersianDate(date: Date) {
    val year: Int
    val monthNumber: Int
    val day: Int

    val month: String
        get() = monthNames[monthNumber - 1]

    init {
        val c = Calendar.getInstance().apply { time = date }
        val gy = c.get(Calendar.YEAR)
        val gm = c.get(Calendar.MONTH) + 1
        val gd = c.get(Calendar.DAY_OF_MONTH)
        val gy2 = if (gm > 2) gy + 1 else gy
        var days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + monthStarts[gm - 1]
        var jy = -1595 + 33 * (days / 12053)
        days %= 12053
        jy += 4 * (days / 1461)
        days %= 1461
        if (days > 365) {
            jy += (days - 1) / 365
            days = (days - 1) % 365
        }
        year = jy
        monthNumber = if (days < 186) 1 + days / 31 else 7 + (days - 186) / 30
        day = 1 + if (days < 186) days % 31 else (days - 186) % 30
    }

    companion object {
        private val monthStarts = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
        private val monthNames = listOf(
            "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
        )
    }
}
