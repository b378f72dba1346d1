package app.ui

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.audio.ResourceUtils
import app.util.Logger
import com.kaopiz.kprogresshud.g_2
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.ThemeMode
import net.cyteria.quran.store.ThemeMode2
import net.cyteria.quran_persian.R

/**
 * Preference screen for picking the base theme
 */
class ThemePickerFragment : PreferenceFragmentCompat() {
    /**
     * viewCache is emptied here, so views looked up before this point are not reused afterwards.
     */
    override fun G0() {
        super.G0()
        viewCache.clear()
    }

    override fun R0(savedInstanceState: Bundle?) {
        Q = true
        val layout = j0.layoutManager
        if (layout is LinearLayoutManager) {
            layout.s0(null)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        o1(R.xml.theme_picker_prefs)
        i0.g
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        val key = preference.x
        // Keys are compared with string resources, so they must match the keys declared in
        // theme_picker_prefs. A key that matches none of the three changes no setting but still
        // falls through to the result-and-finish steps below.
        if (key == r0(R.string.key_preference_baseTheme_system)) {
            SettingsManager.Display.instance.setBaseTheme(ThemeMode.System)
            val adapter = j0.adapter
            adapter?.a?.b()
        } else if (key == r0(R.string.key_preference_baseTheme_light)) {
            SettingsManager.Display.instance.setBaseTheme(ThemeMode.Light)
            val adapter = j0.adapter
            adapter?.a?.b()
        } else if (key == r0(R.string.key_preference_baseTheme_dark)) {
            SettingsManager.Display.instance.setBaseTheme(ThemeMode.Dark)
            val adapter = j0.adapter
            adapter?.a?.b()
        }
        // Every click ends here, so picking any preference closes the screen. The result is set
        // before finish.
        N()?.setResult(Activity.RESULT_OK)
        N()?.finish()
        N()?.let { g_2.v(it) }
        return super.onPreferenceTreeClick(preference)
    }

    override fun z0(savedInstanceState : Bundle?) {
        Q = true
        // Only the ThemeMode2.Night theme gets the colorDarkGray drawable and the 1.5 size. The
        // size goes through Logger.dpToPx and is truncated by toInt.
        if (SettingsManager.Display.instance.theme === ThemeMode2.Night) {
            q1(ColorDrawable(ResourceUtils.resolveThemeColor(Y0(), R.attr.colorDarkGray)))
            r1(Logger.dpToPx(Y0(), 1.5f).toInt())
        }
        N()?.title = ResourceUtils.getStringFormatted(R.string.Settings_Display_Theme_Title)
    }

    var viewCache: MutableMap<Int, View?> = mutableMapOf()

    companion object
}
