package calendar.hijri

/**
 * Month lengths of the tabular Hijri calendar, and the days before each month; a leap year gives
 * the last month 30 days.
 */
object HijriTables {
    val commonLengths = intArrayOf(30, 29, 30, 29, 30, 29, 30, 29, 30, 29, 30, 29)
    val leapLengths = intArrayOf(30, 29, 30, 29, 30, 29, 30, 29, 30, 29, 30, 30)
    val commonOffsets = intArrayOf(0, 30, 59, 89, 118, 148, 177, 207, 236, 266, 295, 325)
    val leapOffsets = commonOffsets
}
