/*
 * Maps each CalendarType value to a fresh CalendarConverter implementation; the exhaustive when
 * means a new enum constant fails to compile until it gets a branch here.
 */
package calendar

import app.calendar.PersianCalendar
import calendar.hijri.HijriCalendar
import civil.CivilCalendar
import converter.CalendarConverter
import japanese.JapaneseCalendar

object CalendarConverterFactory {

    fun create(type: CalendarType): CalendarConverter {
        return when (type) {
            CalendarType.CIVIL -> CivilCalendar()
            CalendarType.PERSIAN -> PersianCalendar()
            CalendarType.HIJRI -> HijriCalendar()
            CalendarType.JAPANESE -> JapaneseCalendar()
        }
    }
}
