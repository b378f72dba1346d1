/*
 * Shows a themed help page in a WebView, built as one string from an HTML template plus scripts
 * and a stylesheet read from assets. onViewCreated hides the WebView, expands each Arabic
 * paragraph into three display variants, fills a script placeholder, then puts theme colours,
 * fonts and head scripts only into the text up to the first </style>, and loads the result.
 * onActivityCreated then configures the WebView and installs a client that reveals the page when
 * loading finishes and turns "share" links into calls to a page script. onDestroyView destroys the
 * WebView.
 */
package app.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import app.model.Language
import app.audio.LocaleFormatter
import app.audio.ResourceFunctions as ResourceUtils
import com.kaopiz.kprogresshud.KProgressHUD
import net.cyteria.quran.App
import net.cyteria.quran.store.LanguageManager
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.ThemeMode2 as ThemeMode
import net.cyteria.quran_persian.R

class AboutReadingFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_about_reading_quran, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Kept hidden until the client's onPageFinished makes it visible and hides the activity
        // indicator.
        view.findViewById<WebView>(R.id.webView).visibility = View.INVISIBLE

        // inline the scripts, styles and colours into the HTML file
        val language = LanguageManager.currentLanguage!!

        // The template is chosen by the current language tag; the !! above throws if no language
        // is set, and a missing asset gives "" rather than an error.
        var content = loadAssetText("about-reading-${language.languageTag}", "html")
        val jquery = loadAssetText("jquery-3.5.1.min", "js")
        val jqueryCollapsable = loadAssetText( "jquery.collapsable.min", "js")
        val imagesAndLinks = loadAssetText("about-reading", "js")
        val styles = loadAssetText("about-reading", "css")

        //
        // The order is important . the first string must not be a sub-string for the second string
        //

        val replacements = mutableListOf<Pair<String, String>>()
        // Both entries target </head>: the first puts jquery before it, the second then inserts
        // the collapsable plugin before that same tag, so the head ends with jquery, then the
        // plugin, then </head>.
        replacements += "</head>" to "<script>" + (jquery  ) + "</script></head>"
        replacements += "</head>" to "<script>" + (jqueryCollapsable  ) + "</script></head>"
        replacements += "<style>" to "<style>" + (styles  )
        // Placeholder tokens become #RRGGBB strings resolved from the current theme's attributes.
        replacements += "HEADERCOLOR" to (resolveColorHex(R.attr.colorNavBar))
        replacements += "HEADCOLOR" to (resolveColorHex(R.attr.tafsir2))
        replacements += "TRANSCOLOR" to (resolveColorHex(R.attr.colorAboutReadingTranslation))
        replacements += "DARKCOLOR" to (resolveColorHex(R.attr.colorDarkText))
        replacements += "HEADERHIGHLIGHTCOLOR" to (resolveColorHex(R.attr.colorAboutReadingHeaderHighlight))
        replacements += "HEADERBORDERCOLOR" to (resolveColorHex(R.attr.colorAboutReadingHeaderBorder))
        replacements += "REDCOLOR" to (resolveColorHex(R.attr.colorRed))
        replacements += "BLUECOLOR" to (resolveColorHex(R.attr.colorBlue))
        replacements += "GREENCOLOR" to (resolveColorHex(R.attr.colorGreen))
        // Night theme uses a translucent white shadow, every other theme a translucent black one.
        val shadowColor = when (SettingsManager.Display.instance.theme) {
            ThemeMode.Night -> "rgba(255,255,255,0.2)"
            else   -> "rgba(0,0,0,0.2)"
        }
        replacements += "SHADOWCOLOR" to (shadowColor)
        // COLOR must come after every *COLOR token because each of them contains it; done first,
        // it would turn HEADERCOLOR into HEADER#RRGGBB.
        replacements += "COLOR" to (resolveColorHex(R.attr.colorText))
        // In non-English languages 'FONTNAMEAR' is first rewritten to 'FONTNAME', so the next
        // entry gives both tokens the same font file.
        if (LanguageManager.currentLanguage == Language.English)
            replacements += "'FONTNAME'" to ("'Avenir Next'")
        else {
            replacements += "'FONTNAMEAR'" to "'FONTNAME'"
            val arFont = "'" + LocaleFormatter.Fonts.nassimRegularFontFile + "'"
            replacements += "'FONTNAME'"   to (arFont)
        }

        // The quotes are part of each token, so 'FONTNAMEAR' cannot match inside 'FONTNAMEAR_D' or
        // 'FONTNAMEAR_ND'.
        val arabicFontsD  = "'" + "SA_UthmanTN1 Ver10-D.otf" + "'"
        val arabicFontsND = "'" + "SA_UthmanTN1 Ver10-ND.otf" + "'"
        replacements += "'FONTNAMEAR_D'"  to (arabicFontsD)
        replacements += "'FONTNAMEAR_ND'" to (arabicFontsND)

        var arabicTexts = mutableListOf<Pair<String,String>>()

        // Non-greedy, so each match is one paragraph and groupValues[1] is its inner text; the dot
        // does not match line breaks, so a paragraph spanning lines is not matched.
        val arabicRegex = "<p class=\"arabic\">(.*?)</p>".toRegex()
        for (match in arabicRegex.findAll(content)) {
            val arabic = match.groupValues[1]
            val from = ("<p class=\"arabic\">" + arabic + "</p>")
            // The output uses the class "arabic original", so it no longer contains the from text;
            // a duplicate paragraph yields a second pair that finds nothing, since the first
            // replace already changed every copy.
            val to   = ("<div class=\"arabicContainer\">")+
                    "<p class=\"arabic original\">" + arabic + "</p>" +
                    "<div class=\"arabic noDiacritic\">" + arabic + "</div>"+
                    "<div class=\"arabic diacritic\">" + arabic + "</div>"+ "</div>"
            arabicTexts += (from to to)
        }

        // An empty script element in the template is the slot for the image and link script.
        arabicTexts += ("<script></script>" to ("<script>" + (imagesAndLinks ) + "</script>"))
        // These run over the whole page, before it is split.
        for (textPair in arabicTexts)
            content = content.replace(textPair.first,textPair.second)

        // inject the scripts and styles to the HTML header
        val contentList = content.split("</style>").toMutableList()
        contentList[0] = contentList[0] + "</style>"
        var content0 = contentList[0]

        // Only element 0 gets the tokens replaced, so words such as COLOR later in the page stay
        // untouched.
        for (replacement in replacements)
            content0     = content0.replace(replacement.first, replacement.second)

        contentList[0] = content0

        // let the toolbar texts shrink to fit
        val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
        // Passed as the size unit; textSize below is in pixels.
        val arActionBarFont = 0
        if (toolbar != null) {
            for (view in toolbar.children) {
                if (view is TextView) {
                    // Each toolbar text may shrink from its current size down to 8 in steps of 1.
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(view, 8, view.textSize.toInt(), 1, arActionBarFont)
                    view.setHorizontallyScrolling(false)
                }
            }
        }

        // Joins the pieces with nothing between them; split always returns at least one element,
        // so reduce has a value to start from.
        content = contentList.reduce { acc, s -> acc+ ("" + s)  }
        // The about reading webview
        view.findViewById<WebView>(R.id.webView).loadDataWithBaseURL("http://site/", content, "text/html", "UTF-8", "")
    }

    /**
     * Tries html/<filename>.<extension> first, then javascript/<filename>.<extension>; bytes are
     * decoded as UTF-8, and "" is returned if neither can be read.
     */
    fun loadAssetText(filename: String, extension:String): String {
        var text = ""
        try {
            val inputStream =  App.instance.assets.open("html/$filename.$extension")
            val bytes  = inputStream.readBytes()
            text = String(bytes)
            try {
                inputStream.close()
                return text
            } catch (e: Exception) {}
        } catch (e: Exception) {}

        // try the other path
        try {
            // Reached when the first path fails to open or read, or its close throws; a failure
            // here still returns any text read from the first path.
            val inputStream =  App.instance.assets.open("javascript/$filename.$extension")
            val bytes  = inputStream.readBytes()
            text = String(bytes )
            try {
                inputStream.close()
            } catch (e: Exception) {}
        } catch (e: Exception) {}

        return text
    }

    override fun onDestroyView() {
        // The WebView is destroyed before super.onDestroyView.
        view?.findViewById<WebView>(R.id.webView)?.destroy()
        super.onDestroyView()
    }

    /**
     * Resolves a theme attribute to six hex digits without alpha.
     */
    private fun resolveColorHex(attr: Int): String {
        // Alpha is masked off: 0xFF336699 gives "#336699"; without a context the colour is 0,
        // giving "#000000".
        val color = (context?.let { ResourceUtils.resolveThemeColor(it, attr) } ?: 0) and 0x00FFFFFF
        return "#%06X".format(color)
    }

    /**
     * JavaScript is needed for the injected jquery, collapsable and page scripts.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


        activity?.title = ResourceUtils.getStringFormatted(R.string.AboutReadingQuranViewController_Title)

        requireView().findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webView).settings.builtInZoomControls = false
        requireView().findViewById<WebView>(R.id.webView).settings.displayZoomControls = false
        requireView().findViewById<WebView>(R.id.webView).settings.setAppCacheEnabled(true)
        requireView().findViewById<WebView>(R.id.webView).settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // A colour of 0 is fully transparent, so the fragment's background shows through.
        requireView().findViewById<WebView>(R.id.webView).setBackgroundColor(0)

        requireView().findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            // Older string overload: links containing "done" are swallowed, others go to the
            // default handling.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?)
                = when {
                    url?.contains("done") == true -> true
                    else                          -> super.shouldOverrideUrlLoading(view, url)
                }

            // Resolves views through the fragment's current view, so nothing happens if it is
            // already gone.
            override fun onPageFinished(view: WebView, url: String) {
                this@AboutReadingFragment.view?.findViewById<WebView>(R.id.webView)?.also {
                    it.visibility = View.VISIBLE
                }
                this@AboutReadingFragment.view?.findViewById<ProgressBar>(R.id.activityIndicator)?.also {
                    it.visibility = View.GONE
                }
            }

            // "done" is checked first, so a URL containing both words is only swallowed; every
            // other URL also returns true, so no link ever navigates inside the WebView.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                resourceRequest: WebResourceRequest?
            ): Boolean = when {
                (resourceRequest?.url.toString().contains("done")) -> true
                (resourceRequest?.url.toString().contains("share")) -> {
                    // A cancellable spinner that does not dismiss itself; it is handed to
                    // ScriptResultCallback.
                    val hud  = KProgressHUD(requireActivity())
                    hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    hud.setAutoDismiss(false)
                    hud.setCancellable(true)
                    hud.show()

                    // The last path segment becomes the argument: ".../share/3" produces the
                    // command shareSection(3);.
                    val split = resourceRequest?.url.toString().split("/")
                    val command = "shareSection(" + split.last() + ");"
                    val webView = requireView().findViewById<WebView>(R.id.webView)
                    webView.evaluateJavascript(command, ScriptResultCallback(this,
                        this@AboutReadingFragment, hud))
                    true
                }
                else -> true
            }
        }

    }

}
