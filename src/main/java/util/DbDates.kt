package util

import java.util.Date

/**
 * The user-data tables keep dates as REAL: seconds since 1970-01-01 UTC.
 */
fun Date.toDbTime(): Double = time / 1000.0

fun dateFromDbTime(seconds: Double): Date = Date((seconds * 1000).toLong())
