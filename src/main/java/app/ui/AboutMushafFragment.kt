/*
 * Shows an about page for the current mushaf in a web view. An HTML asset is picked by language
 * edition and mushaf, its placeholder tokens are replaced with font names and theme colours, and
 * the result is loaded as a string. The web view stays invisible until the page reports that it
 * has finished loading, and it is destroyed together with the fragment's view.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

import net.cyteria.quran.App
import net.cyteria.quran.store.ThemeMode2 as DisplayTheme
import net.cyteria.quran.store.SettingsManager.Mushaf as MushafStore
import net.cyteria.quran.store.TextStyle as MushafType
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran_persian.R

import app.audio.LocaleFormatter as AppLocale
import util.colorFromAttr
import app.audio.getStringFormatted as stringForRes

class AboutMushafFragment : Fragment() {

    /**
     * Looked up again on every access, so it throws once the fragment has no view; onDestroyView
     * uses it before calling super, while the view still exists.
     */
    private val webView get() = requireView().findViewById<WebView>(R.id.webView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about_mushaf, container, false)
    }

    override fun onDestroyView() {
        webView.destroy()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        webView.visibility = View.INVISIBLE
        // Variant 1 is used only when calendarMode is 2 and the current mushaf is Farsi; otherwise
        // it is 2. With variant 1 and a mushaf value of 3, the asset read is
        // html/about-mushaf-1-3.html. The !! below throws if no mushaf is selected.
        val variant = if (AppLocale.calendarMode == 2 && SettingsManager.Mushaf.current == MushafType.Farsi) 1 else 2
        val mushaf = MushafStore.current!!
        val name = "about-mushaf-" + variant + "-" + mushaf.value
        var html = ""
        try {
            val stream = App.instance.assets.open("html/$name.html")
            html = String(stream.readBytes(), Charsets.UTF_8)
            stream.close()
        } catch (e: Exception) {
            // a missing page leaves the web view empty
        }
        // Replacements run in list order and are case-sensitive. The longer ...COLOR tokens come
        // before plain COLOR because COLOR is a substring of each; run first, it would turn
        // HEADCOLOR into HEAD followed by the text colour.
        val replacements = ArrayList<Pair<String, String>>()
        replacements.add(Pair("'FONTNAMEAR'", "'UthmanTN1-Ver10.otf'"))
        val fontName = "'" + AppLocale.Fonts.nassimRegularFontFile + "'"
        replacements.add(Pair("'FONTNAME'", fontName))
        replacements.add(Pair("HEADCOLOR", "#467C24"))
        replacements.add(Pair("SECTION1COLOR", "#CE0755"))
        val section2Color = if (SettingsManager.Display.theme == DisplayTheme.Night) "#007AFF" else "#0025A2"
        replacements.add(Pair("SECTION2COLOR", section2Color))
        val darkColor = colorHex(R.attr.colorDarkText)
        replacements.add(Pair("DARKCOLOR", darkColor))
        val textColor = colorHex(R.attr.colorText)
        replacements.add(Pair("COLOR", textColor))
        for ((placeholder, value) in replacements) {
            html = html.replace(placeholder, value, false)
        }
        // Relative references in the page resolve against the fixed base URL.
        webView.loadDataWithBaseURL("http://site/", html, "text/html", "UTF-8", "")
    }

    /**
     * Example: a theme colour of 0xFF212121 becomes "#212121". With no context the result is
     * "#000000".
     */
    fun colorHex(attr: Int): String {
        val ctx = context
        // drop the alpha channel to get a CSS colour
        return String.format("#%06X", (if (ctx == null) 0 else colorFromAttr(ctx, attr)) and 0xffffff)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.title = stringForRes(R.string.AboutMushafViewController_Title)
        webView.settings.builtInZoomControls = false
        webView.settings.displayZoomControls = false
        webView.settings.setAppCacheEnabled(true)
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // A transparent background lets the fragment's own background show behind the page.
        webView.setBackgroundColor(0)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // The callback's own view is used, so the fragment view may already be gone when this fires.
                view.visibility = View.VISIBLE
            }
        }
    }
}
