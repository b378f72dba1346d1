/*
 * Shows the theme_picker_prefs screen; when the system, light or dark entry is tapped, it stores
 * that base theme in SettingsManager.Display and rebinds the list. It then sets RESULT_OK and
 * finishes the host activity with slideInBackward. Once the activity exists, the night theme gets
 * its own divider and the screen title is set, and viewCache is emptied whenever the view is
 * destroyed.
 */
package app.ui

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.audio.dpToPx
import app.audio.getStringFormatted
import app.audio.resolveThemeColor
import com.kaopiz.kprogresshud.AppUtils
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.ThemeMode
import net.cyteria.quran.store.ThemeMode2
import net.cyteria.quran_persian.R

/**
 * Preference screen for picking the base theme
 */
class ThemePickerFragment : PreferenceFragmentCompat() {
    override fun onDestroyView() {
        super.onDestroyView()
        // Emptied on each view teardown, so no entry carries over to the next view.
        viewCache.clear()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        val layout = listView.layoutManager
        if (layout is LinearLayoutManager) {
            // Only a LinearLayoutManager gets this call, and it is passed null instead of any
            // saved state.
            layout.onRestoreInstanceState(null)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.theme_picker_prefs)
        preferenceManager.preferenceScreen
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        val key = preference.key
        // Keys are matched against string resources; a preference matching none of the three still
        // reaches the result and finish calls below.
        if (key == getString(R.string.key_preference_baseTheme_system)) {
            SettingsManager.Display.instance.setBaseTheme(ThemeMode.System)
            val adapter = listView.adapter
            // Rebinds every row once the new base theme is stored.
            adapter?.notifyDataSetChanged()
        } else if (key == getString(R.string.key_preference_baseTheme_light)) {
            SettingsManager.Display.instance.setBaseTheme(ThemeMode.Light)
            val adapter = listView.adapter
            adapter?.notifyDataSetChanged()
        } else if (key == getString(R.string.key_preference_baseTheme_dark)) {
            SettingsManager.Display.instance.setBaseTheme(ThemeMode.Dark)
            val adapter = listView.adapter
            adapter?.notifyDataSetChanged()
        }
        // Each call goes through the nullable activity, so with none attached nothing closes, but
        // super still runs.
        activity?.setResult(Activity.RESULT_OK)
        activity?.finish()
        activity?.let { with(AppUtils) { it.slideInBackward() } }
        return super.onPreferenceTreeClick(preference)
    }

    override fun onActivityCreated(savedInstanceState : Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Only the ThemeMode2.Night theme gets the colorDarkGray drawable and the 1.5 size. The
        // size goes through dpToPx and is truncated by toInt.
        if (SettingsManager.Display.theme === ThemeMode2.Night) {
            setDivider(ColorDrawable(requireContext().resolveThemeColor(R.attr.colorDarkGray)))
            setDividerHeight(requireContext().dpToPx(1.5f).toInt())
        }
        activity?.title = getStringFormatted(R.string.Settings_Display_Theme_Title)
    }

    var viewCache: MutableMap<Int, View?> = mutableMapOf()

    companion object
}
