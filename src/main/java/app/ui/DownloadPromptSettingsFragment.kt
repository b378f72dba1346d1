package app.ui

import android.graphics.drawable.ColorDrawable
import android.os.Bundle

import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.LinearLayoutManager

import metrics.dpToPxFloat

import net.cyteria.quran.store.DisplayTheme
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran_persian.R

import util.AppLocale
import util.colorFromAttr
import util.stringForRes

class DownloadPromptSettingsFragment : PreferenceFragmentCompat() {

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // as? yields null for any other layout manager, and then the call is skipped.
        val manager = listView.layoutManager as? LinearLayoutManager
        manager?.s0(null)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.download_prompt_prefs)
        val screen = preferenceManager.preferenceScreen
        // the tafsir prompts only apply to one language edition
        if (AppLocale.languageIndex != 2) {
            // Removes the whole tafsir category together with every preference inside it.
            screen.removePreferenceRecursively(getString(R.string.key_download_prompts_categoryTafsir))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Only the night theme gets a custom divider. Its 1.5dp height is truncated to whole
        // pixels, e.g. 3 px at density 2 and 2 px at density 1.5.
        if (SettingsManager.Display.theme == DisplayTheme.Night) {
            setDivider(ColorDrawable(colorFromAttr(requireContext(), R.attr.colorDarkGray)))
            setDividerHeight(dpToPxFloat(requireContext(), 1.5f).toInt())
        }
        activity?.title = stringForRes(R.string.DownloadPromptSettings_Title)
    }

    companion object
}
