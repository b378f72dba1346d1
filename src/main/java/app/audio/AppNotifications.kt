/*
 * Holds notification name strings built on a prefix that embeds the qualified class name of
 * SettingsNotifications, so these names sit in that object's namespace.
 */
package app.audio

internal object AppNotifications {
    private val settingsNotifications = SettingsNotifications

    private val prefix = "net.cyteria.${SettingsNotifications::class.java.name}"

    val forcedTranslationChangedNotification = "$prefix.forcedTranslationDidChanged"
    val pageStyleChangedNotification = "$prefix.pageStyleDidChanged"
    val appEnteredBackgroundNotification = "$prefix.applicationDidEnterBackground"

    val otherPlayerStartedNotification = "$prefix.otherPlayerDidStartNotification"
}
