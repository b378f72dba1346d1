/*
 * Names the notifications sent when display, translation, recitation and player settings change.
 * AppNotifications builds its prefix from this object's class name too, so its names share this
 * namespace.
 */
package app.audio

internal object SettingsNotifications {
    /**
     * Each name is this prefix plus a suffix, e.g.
     * net.cyteria.app.audio.SettingsNotifications.themeDidChange.
     */
    private val prefix = "net.cyteria.${SettingsNotifications::class.java.name}"

    val currentMushafChangedNotification = "$prefix.currentMushafDidChange"

    val autoLockDisabledChangeNotification = "$prefix.autoLockDisabledChange"
    /**
     * This suffix starts with a capital S, unlike the others, so listeners must match it exactly.
     */
    val saveFilePermanentlyChangeNotification = "$prefix.SaveFilePermanentlyDidChange"

    val themeChangedNotification = "$prefix.themeDidChange"

    val currentAyahChangedNotification = "$prefix.currentAyahDidChange"

    val currentTranslationChangedNotification = "$prefix.currentTranslationDidChange"
    val translationFontSizeChangedNotification = "$prefix.translationFontSizeDidChange"

    /**
     * Quran, translation and tafsir recitations each have a separate name, so a listener can
     * subscribe only to the kind it needs.
     */
    val currentRecitationQuranChangedNotification = "$prefix.currentRecitationQuranDidChange"
    val currentRecitationTranslationChangedNotification = "$prefix.currentRecitationTranslationDidChange"
    val currentRecitationTafsirChangedNotification = "$prefix.currentRecitationTafsirDidChange"

    val playerOptionsChangedNotification = "$prefix.playerOptionsDidChange"
}
