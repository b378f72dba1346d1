/*
 * Shows a captured screen image full screen and fades it away half a second later, covering a
 * theme switch. It applies the stored theme and takes a requested orientation from
 * App.cachedVersion. It then resets that field to DEFAULT_FLAG, so each stored value is applied
 * once.
 */
package net.cyteria.quran.view.activity

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import net.cyteria.quran.App
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.ThemeMode2
import net.cyteria.quran_persian.R

class ChangeThemeActivity : Activity() {
    private var viewCache = mutableMapOf<Int, View?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(
            if (SettingsManager.Display.theme == ThemeMode2.Night)
                R.style.AppTheme_Dark
            else
                R.style.AppTheme
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_theme)
        // A failure to apply that orientation value is ignored so that the overlay still shows.
        try {
            requestedOrientation = App.cachedVersion
        } catch (ignore: Throwable) {
        }
        App.cachedVersion = DEFAULT_FLAG
        val window = this.window
        // A transparent status bar and these layout flags let the image reach under the system
        // bars.
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // The overlay fades out 500 ms later, over the screens redrawn in the new theme. The image
        // comes from App.cachedBitmap, which must be set before this activity starts.
        Handler(Looper.getMainLooper()).postDelayed({
            finish()
            overridePendingTransition(0, R.anim.fade_out)
        }, 500L)
        (findCachedView(R.id.imageView) as ImageView).setImageBitmap(App.cachedBitmap)
    }

    private fun findCachedView(id: Int): View? {
        return viewCache[id] ?: findViewById<View>(id)?.also {
            viewCache[id] = it
        }
    }

    companion object {
        const val DEFAULT_FLAG = 0
    }
}
