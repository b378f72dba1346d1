package app.audio

/**
 * The build flavour: which market this build serves. Its value is LocaleFormatter.calendarMode.
 */
enum class CalendarMode(val value: Int) {
    Arabic(1),
    Persian(2),
    English(3);

    companion object {
        val current: CalendarMode
            get() = values().first { it.value == LocaleFormatter.calendarMode }
    }
}
