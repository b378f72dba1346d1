/*
 * Holds the notification name for a change of the current language, built from the qualified class
 * name.
 */
package app.audio

internal object LanguageNotifications {

    private val prefix = "net.cyteria.${LanguageNotifications::class.java.name}"

    val languageChangeNotification = "$prefix.currentLanguageDidChange"

}
