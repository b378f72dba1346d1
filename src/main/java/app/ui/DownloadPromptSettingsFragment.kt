/*
 * Shows the download-prompt switches from an XML preference resource, stored in the settings'
 * preferences file. The tafsir category is hidden unless calendarMode is 2, the list dividers are
 * restyled for the night theme, and the activity title is set once the activity exists.
 */
package app.ui

import android.graphics.drawable.ColorDrawable
import android.os.Bundle

import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.LinearLayoutManager

import app.audio.LocaleFormatter
import app.audio.dpToPx
import app.audio.getStringFormatted as stringForRes
import app.audio.resolveThemeColor

import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.ThemeMode2 as DisplayTheme
import net.cyteria.quran_persian.R


class DownloadPromptSettingsFragment : PreferenceFragmentCompat() {

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        val manager = listView.layoutManager as? LinearLayoutManager
        manager?.onRestoreInstanceState(null)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The switches read and write the settings' own file.
        preferenceManager.sharedPreferencesName = "SettingsManager"
        // Comes after the file name is set, so the preferences added here bind to that file.
        addPreferencesFromResource(R.xml.download_prompt_prefs)
        val screen = preferenceManager.preferenceScreen
        // the tafsir prompts only apply to one language edition
        if (LocaleFormatter.calendarMode != 2) {
            // The category is found by its key string and removed together with all its children.
            screen.removePreferenceRecursively(getString(R.string.key_download_prompts_categoryTafsir))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (SettingsManager.Display.theme == DisplayTheme.Night) {
            // Only in the night theme: dark-grey dividers, 1.5 dp converted to pixels and
            // truncated, so 4.5 px at 3x density becomes 4.
            setDivider(ColorDrawable(requireContext().resolveThemeColor(R.attr.colorDarkGray)))
            setDividerHeight(requireContext().dpToPx(1.5f).toInt())
        }
        activity?.title = stringForRes(R.string.DownloadPromptSettings_Title)
    }

    companion object
}
