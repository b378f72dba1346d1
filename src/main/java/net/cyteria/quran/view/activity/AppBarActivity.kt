/*
 * Hosts one of several single-fragment screens under a toolbar, chosen by a ViewType read from the
 * launching intent's extras. onCreate applies the saved day or night theme and reads viewType and
 * DISABLE_POP. It then builds the matching fragment with its arguments, adjusts the window for the
 * screens without an app bar, and places the fragment in fragmentHolder. Back, Up and a picker's
 * accept callback all leave through the slideInBackward animation, which onBackPressed skips for
 * DISABLE_POP, Policy and InitialDownload. ViewType travels in the extras as a Parcelable that
 * writes only the constant's name.
 */
package net.cyteria.quran.view.activity

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.fragment.app.Fragment
import app.audio.LocaleFormatter
import app.audio.resolveThemeColor
import audio.AudioTypeUtils
import app.quran.ui.BaseQuranActivity
import app.recitation.Recitation
import app.ui.AboutMushafFragment
import app.ui.AboutReadingFragment
import app.ui.CreditsFragment
import app.ui.DownloadManagerListFragment
import app.ui.DownloadPromptSettingsFragment as DownloadPromptPreferences
import app.ui.PolicyFragment
import app.ui.ResultCallback
import app.ui.ThemePickerFragment
import app.ui.WalkthroughFragment
import app.ui.WhatsNewFragment
import com.google.android.material.appbar.AppBarLayout
import com.kaopiz.kprogresshud.AppUtils
import net.cyteria.quran.store.RecitationStore
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.ThemeMode2 as ThemeMode
import net.cyteria.quran.view.fragment.RecitationListFragment
import net.cyteria.quran.view.fragment.RecitationPickerFragment
import net.cyteria.quran_persian.R

class AppBarActivity : BaseQuranActivity(), ResultCallback {
    /**
     * Falls back to Credits when the intent carries no extras or no viewType; onBackPressed reads
     * it to decide on the exit animation.
     */
    var viewType = ViewType.Credits
    private var disablePop = false
    /**
     * Holds views found by findCachedView; a failed lookup is not stored, so it is retried on the
     * next call.
     */
    private var viewCache = mutableMapOf<Int, View?>()

    /**
     * The back dispatch always runs first. AppUtils.slideInBackward then follows unless DISABLE_POP
     * was passed or the screen is Policy or InitialDownload.
     */
    override fun onBackPressed() {
        onBackPressedDispatcher.onBackPressed()
        if (!disablePop) {
            val flipAnim = when (viewType) {
                ViewType.Policy, ViewType.InitialDownload -> {
                    false
                }
                else -> {
                    true
                }
            }
            if (flipAnim) {
                with(AppUtils) { slideInBackward() }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so that the inflated toolbar
        // and layout use it.
        setTheme(
            if (SettingsManager.Display.instance.theme == ThemeMode.Night)
                R.style.AppTheme_Dark else R.style.AppTheme
        )
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_appbar)
        this.setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // With no extras at all, viewType stays Credits and disablePop stays false.
        intent.extras?.let { bundle ->
            viewType = bundle.getParcelable("viewType") ?: ViewType.Credits
            disablePop = bundle.getBoolean("DISABLE_POP", false)
        }

        val fragment: Fragment = when (viewType) {
            ViewType.AboutReadingQuran -> {
                AboutReadingFragment()
            }

            ViewType.DownloadPrompt -> {
                DownloadPromptPreferences()
            }

            ViewType.DownloadManagerList -> {
                // The 1 fallback applies only when there are no extras; a bundle without
                // RECITATION_ID gives 0 from getInt.
                val id = intent.extras?.getInt("RECITATION_ID") ?: 1
                // The !! throws if RecitationStore has no recitation for that id, so the caller
                // must pass a known one.
                val r = RecitationStore.findRecitation(id)!!
                DownloadManagerListFragment().apply {
                    arguments = Bundle().apply {
                        putInt("param1", r.id)
                    }
                }
            }

            ViewType.TranslationRecitationPicker -> {
                // The three picker screens share one fragment and differ only in the audio type
                // derived from the Recitation.Kind.
                RecitationPickerFragment.newInstance(AudioTypeUtils.typeOf(Recitation.Kind.Translation))
            }

            ViewType.QuranRecitationPicker -> {
                RecitationPickerFragment.newInstance(AudioTypeUtils.typeOf(Recitation.Kind.Quran))
            }

            ViewType.AudioTafsirPicker -> {
                RecitationPickerFragment.newInstance(AudioTypeUtils.typeOf(Recitation.Kind.Tafsir))
            }

            ViewType.ThemePicker -> {
                ThemePickerFragment()
            }

            ViewType.Credits -> {
                CreditsFragment()
            }
            ViewType.AboutMushaf -> {
                AboutMushafFragment()
            }
            ViewType.RecitationList -> {
                RecitationListFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable("param1", RecitationListFragment.ListMode.General)
                    }
                }
            }
            // Uses the same fragment as RecitationList; only the ListMode argument under param1
            // differs.
            ViewType.InitialDownload -> {
                RecitationListFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable("param1", RecitationListFragment.ListMode.InitialDownload)
                    }
                }
            }
            // The also block runs while the fragment is built, before it is attached. It hides the
            // app bar, paints the status bar with the theme's colorBackground, and locks phones,
            // but not tablets, to portrait. WhatsNew does the same.
            ViewType.Policy -> {
                PolicyFragment().also {
                    val window = this.window
                    (findCachedView(R.id.appBarLayout) as AppBarLayout).visibility = View.GONE
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    window.statusBarColor = resolveThemeColor(R.attr.colorBackground)
                    if (!LocaleFormatter.isTablet(this))
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
            // Walkthrough goes edge to edge. It sets the fullscreen flag, hides the status bar
            // through the insets controller on API 30 and up, and lets content into the display
            // cutout on API 28 and up. A transparent status bar with layout flags lets the
            // fragment draw behind it.
            ViewType.Walkthrough -> {
                (findCachedView(R.id.appBarLayout) as AppBarLayout).visibility = View.GONE
                val window = this.window
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller = window.insetsController
                    if (controller != null) {
                        controller.hide(WindowInsets.Type.statusBars())
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val attrs = window.attributes
                    if (attrs != null) {
                        attrs.layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    }
                }
                // As with RECITATION_ID, the 1 fallback covers only missing extras; an absent key
                // gives 0.
                val walkthroughType = intent.extras?.getInt("WALKTHROUGH_TYPE") ?: 1
                (findCachedView(R.id.appBarLayout) as AppBarLayout).visibility = View.GONE
                window.statusBarColor = Color.TRANSPARENT
                window.decorView.systemUiVisibility =
                    window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                WalkthroughFragment().apply {
                    arguments = Bundle().apply {
                        putInt("param1", walkthroughType)
                    }
                }
            }
            ViewType.WhatsNew -> {
                WhatsNewFragment().also {
                    val window = this.window
                    (findCachedView(R.id.appBarLayout) as AppBarLayout).visibility = View.GONE
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    window.statusBarColor = resolveThemeColor(R.attr.colorBackground)
                    if (!LocaleFormatter.isTablet(this))
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        }

        // This runs on every onCreate, including recreation, so replace swaps any restored
        // fragment in fragmentHolder for the fresh one.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentHolder, fragment)
        transaction.commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up goes through onBackPressed so it takes the same DISABLE_POP and slideInBackward path as the
        // back key.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called by a picker fragment once a recitation is chosen. The result intent is null, so the
     * recitation itself is not passed back here. The exit animation plays even when DISABLE_POP
     * was passed.
     */
    override fun accept(recitation: Recitation) {
        setResult(Activity.RESULT_OK, null)
        finish()
        with(AppUtils) { slideInBackward() }
    }

    /**
     * Passed through Bundles as a Parcelable that writes only the constant's name, so renaming a
     * constant breaks parcels written under the old name; the constructor's Int is never written.
     */
    enum class ViewType(value: Int) : Parcelable {
        QuranRecitationPicker(1),
        TranslationRecitationPicker(2),
        Credits(3),
        AboutMushaf(4),
        AboutReadingQuran(5),
        DownloadPrompt(6),
        RecitationList(7),
        DownloadManagerList(8),
        InitialDownload(9),
        Policy(10),
        Walkthrough(11),
        WhatsNew(12),
        AudioTafsirPicker(13),
        ThemePicker(14);

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(p0: Parcel, p1: Int) {
            p0.writeString(name)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ViewType> = ViewTypeCreator()
        }

        private class ViewTypeCreator : Parcelable.Creator<ViewType> {
            override fun createFromParcel(p0: Parcel): ViewType {
                // valueOf throws for a name that matches no constant, and !! throws if the parcel
                // holds a null string.
                return ViewType.valueOf(p0.readString()!!)
            }

            override fun newArray(p0: Int): Array<ViewType?> {
                return arrayOfNulls(p0)
            }
        }
    }

    /**
     * Returns the cached view for id, or looks it up with findViewById and caches a non-null
     * result; it must be called after setContentView.
     */
    private fun findCachedView(id: Int): View? {
        return viewCache[id] ?: findViewById<View>(id)?.also {
            viewCache[id] = it
        }
    }
}
