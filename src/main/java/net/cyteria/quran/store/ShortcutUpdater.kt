/*
 * Rebuilds the launcher's dynamic shortcuts from a fixed list of actions. When AyahStore has
 * ayahs, it also writes the play state, last played ayah and recitation title to the shared
 * app-group defaults and refreshes the quick-action widgets. The list is Play, Index and Search,
 * with Pause replacing Play only when dualPaneEnabled is set and playback is running. Dynamic
 * shortcuts are only set on API level 25 or higher.
 */
package net.cyteria.quran.store

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import app.audio.getStringFormatted
import app.model.Language
import net.cyteria.quran.App
import net.cyteria.quran.store.AppGroupStore.sharedUserDefaults
import net.cyteria.quran.view.activity.LaunchActivity
import net.cyteria.quran.view.activity.MainActivity
import net.cyteria.quran_persian.R

object ShortcutUpdater {

    /**
     * While this is false, updateShortcuts always offers Play, even while audio is playing.
     */
    var dualPaneEnabled = false

    fun updateShortcuts(isPlaying: Boolean, context: Context) {
        val packageName = "net.cyteria.quran_persian"
        var shortcuts: List<ShortcutAction>
                = listOf(ShortcutAction.Play, ShortcutAction.Index, ShortcutAction.Search)
        if (dualPaneEnabled && isPlaying) {
            shortcuts = listOf(ShortcutAction.Pause, ShortcutAction.Index, ShortcutAction.Search)
        }
        // Shared defaults and widgets are updated only when AyahStore has an ayah. The
        // launcher shortcuts below are set either way.
        AyahStore.ayahs.firstOrNull()?.let {
            with (AppGroupStore) {
                // The shared playing flag is taken from the first shortcut, so it is true only
                // when both dualPaneEnabled and isPlaying are true.
                sharedUserDefaults.isPlaying = shortcuts[0] == ShortcutAction.Pause
                // The stored play info always describes the last played ayah
                sharedUserDefaults.lastPlayInfo =
                    ShortcutAction.Play.run {
                        when (this) {
                            ShortcutAction.Play -> {
                                if (!AyahStore.isLoaded) ""
                                else SettingsManager.Player.lastPlayedAyah.let { ayah ->
                                    getStringFormatted(
                                        R.string.AyahRangeSelectorViewController_Ayah,
                                        ayah.surah!!.name,
                                        ayah.numberInSurah
                                    )
                                }
                            }
                            else -> ""
                        }
                    }
                // The recitation title follows the last playing mode. Original and Translation
                // each pick their recitation's displayTitle for English and its localizedTitle for
                // other languages. Hybrid joins both display titles as "first - second" whatever
                // the language.
                when (SettingsManager.Player.lastPlayingMode) {
                    MainActivity.DisplayMode.Original ->
                        setRecitationInfo(
                            if (LanguageManager.currentLanguage == Language.English) {
                                SettingsManager.Player.currentRecitation.displayTitle
                            } else {
                                SettingsManager.Player.currentRecitation.localizedTitle
                            })
                    MainActivity.DisplayMode.Translation ->
                        setRecitationInfo(
                            if (LanguageManager.currentLanguage == Language.English) {
                                SettingsManager.Player.currentRecitationTranslation.displayTitle
                            } else {
                                SettingsManager.Player.currentRecitationTranslation.localizedTitle
                            })
                    MainActivity.DisplayMode.Hybrid ->
                        setRecitationInfo(
                            "${SettingsManager.Player.currentRecitation.displayTitle} - " +
                            SettingsManager.Player.currentRecitationTranslation.displayTitle)
                }
                // The widgets are refreshed after the play state, last play info and recitation
                // info have been written.
                updateQuickActionsWidgets()
            }
        }
        // ShortcutManager and its dynamic shortcuts exist only from API level 25, so older devices
        // skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val shortcutManager = App.instance.getSystemService(ShortcutManager::class.java)
            val shortcuts2 = shortcuts.map { shortcut ->
                ShortcutInfo.Builder(
                    context, when (shortcut) {
                        // Play and Pause share one shortcut id, so switching between them replaces
                        // the same launcher entry rather than adding a second one.
                        ShortcutAction.Play,
                        ShortcutAction.Pause -> "$packageName.shortcut.play_pause"
                        else -> "$packageName.shortcut." + shortcut.actionName
                    })
                    .setShortLabel(shortcut.label)
                    .setLongLabel(
                        when (shortcut) {
                            // Only Play gets a longer label: once the ayahs are loaded, the
                            // formatted last played ayah is appended after " - ".
                            ShortcutAction.Play -> if (!AyahStore.isLoaded) shortcut.label
                            else shortcut.label + " - " + SettingsManager.Player.lastPlayedAyah.let { ayah ->
                                getStringFormatted(
                                    R.string.AyahRangeSelectorViewController_Ayah,
                                    ayah.surah!!.name,
                                    ayah.numberInSurah
                                )
                            }
                            else -> shortcut.label
                        })
                    .setIcon(Icon.createWithResource(context, when (shortcut) {
                        // Search, and any action not listed here, uses the search icon.
                        ShortcutAction.Play -> R.drawable.ic_shortcut_play
                        ShortcutAction.Pause -> R.drawable.ic_shortcut_pause
                        ShortcutAction.Index -> R.drawable.ic_shortcut_index
                        else -> R.drawable.ic_shortcut_search
                    }))
                    .setIntent(Intent(context, LaunchActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .setAction(shortcut.actionId)
                    )
                    .build()
            }
            // Setting dynamicShortcuts replaces the whole previous set of dynamic shortcuts with
            // this list.
            shortcutManager.dynamicShortcuts = shortcuts2
        }
    }
}
