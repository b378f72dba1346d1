/*
 * Hour-and-minute value that converts to today's Date or is parsed from a formatted string.
 */
package net.cyteria.quran.store

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class TimeOfDay(var hour: Int, var minute: Int) {

    // Today's date at this time of day, with seconds and milliseconds cleared
    val toDate: Date
        get() {
            // Calendar is lenient by default, so TimeOfDay(25, 0) gives tomorrow at 01:00.
            val calendar = Calendar.getInstance()
            calendar.apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            return calendar.time
        }

    override fun toString(): String {
        // No zero padding: 9:05 prints as "9:5".
        return "$hour:$minute"
    }

    companion object {
        fun parse(string: String?, formatter: SimpleDateFormat): TimeOfDay {
            // Only hour and minute are taken from the parsed date; for example "14:30" with an
            // HH:mm formatter gives TimeOfDay(14, 30).
            val date = formatter.parse(string) ?: return TimeOfDay(0, 0)
            val calendar = Calendar.getInstance()
            calendar.time = date
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)
            return TimeOfDay(hour, minute)
        }
    }
}
