/*
 * Lists the calendar systems CalendarConverterFactory can build a converter for.
 */
package calendar

enum class CalendarType {
    CIVIL, PERSIAN, HIJRI, JAPANESE
}
