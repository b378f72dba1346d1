/*
 * Shows the settings screen. It picks the dark or light theme from the display setting before the
 * base onCreate, inflates the layout and uses its toolbar as the action bar, then sets a localized
 * title. The toolbar's home button goes through the back-press dispatcher, so it acts like
 * pressing back.
 */
package net.cyteria.quran.view.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import app.audio.getStringFormatted
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.ThemeMode2
import net.cyteria.quran_persian.R
import app.quran.ui.BaseQuranActivity

class SettingsActivity : BaseQuranActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        val isDark = SettingsManager.Display.theme == ThemeMode2.Night
        setTheme(if (isDark) R.style.AppTheme_Dark else R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        title = getStringFormatted(R.string.Settings_Title)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressedDispatcher.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
