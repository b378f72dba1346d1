/*
 * Shows one tafsir passage in a WebView. onCreate resolves the ayah and tafsir from the intent
 * extras, falling back to ayah 1, and sets up the WebView; loadTafsir then injects bundled
 * scripts, CSS, fonts and theme colors into the HTML before loading it. The bottom-bar buttons
 * step to the neighbouring tafsir range, and each step reloads the page, refreshes the range label
 * and clears search. Search runs in a support action mode whose SearchView feeds
 * SearchQueryListener, and page JavaScript returns [focused, total] counts that drive
 * updateSearchNavigation. The text-selection action mode is rebuilt with highlight and delete
 * items, and a highlight is kept as a bookmark through WebCallback.
 */
package net.cyteria.quran.view.activity

import android.app.SearchManager
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcel
import android.os.Parcelable
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.ActionMode
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.android.material.bottomappbar.BottomAppBar
import extensions.accessibilityManager
import extensions.setItemEnabled
import textutil.TextNormalizer.normalizeAllahLigatures as normalizeText
import app.model.BookmarkTafsir as Bookmark
import app.model.Language
import app.model.SearchItem as TafsirFile
import android.widget.ImageButton
import net.cyteria.quran.store.BookmarkStore
import net.cyteria.quran.store.LanguageManager
import net.cyteria.quran.store.AyahStore as QuranStore
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.TafsirDatabase
import net.cyteria.quran.store.ThemeMode2 as ThemeMode
import net.cyteria.quran.thirdparty.SegmentedButton
import net.cyteria.quran_persian.R
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.itemsSequence
import app.quran.Ayah
import app.quran.ui.BaseQuranActivity as BaseActivity
import app.quran.ui.InitSegmentsLambda
import app.quran.ui.TafsirClickListener
import app.quran.ui.TafsirLoader as ShareTask
import app.quran.ui.TafsirMenuItemListener
import app.quran.ui.ToastBridge as TafsirJsInterface
import app.quran.ui.WebCallback
import app.quran.ui.TafsirWebViewClient
import app.audio.LocaleFormatter
import app.audio.settings as currentTheme
import app.audio.getStringFormatted
import app.audio.resolveThemeColor as getThemeColor
import java.util.concurrent.Future
import kotlin.math.roundToInt

/**
 * Private wrapper that reads LocaleFormatter.isPersianLocale as a call; when true, the meanings of
 * the left and right bottom-bar buttons are swapped.
 */
private fun LocaleFormatter.isPersianLocale() = isPersianLocale
/**
 * Forwards to getTafsir; onCreate asserts the result non-null with !!.
 */
private fun TafsirDatabase.getTafsirFile(ayah: Ayah, idTafsirDB: Int) = getTafsir(ayah, idTafsirDB)

class TafsirActivity : BaseActivity() {

    // lateinit: onCreate assigns it from the extras, or otherwise from ayah 1's tafsir in the
    // current source.
    lateinit var tafsir: TafsirFile
    // Ayah whose tafsir is shown; showNextTafsir and showPreviousTafsir move it along with the
    // range, and showTafsirOf uses it to switch source.
    var ayah: Ayah? = null
    // Bookmark named by the idBookmark extra; when one is found, showFromTop is cleared so the
    // page keeps its scroll position on load.
    var bookmark: Bookmark? = null
    // Property-reference delegate: reads and writes go straight to bookmark, so both names share
    // one value.
    var selectedBookmark: Bookmark? by this::bookmark

    // Search next/previous items, assigned in SearchActionModeCallback.onCreateActionMode; until
    // search first opens they are null, which is why updateSearchNavigation uses safe calls.
    var nextItem: MenuItem? = null
    var previousItem: MenuItem? = null
    // Snackbar shown after a highlight; onBackPressed and dispatchTouchEvent dismiss it while it
    // is shown.
    var snackbar: Snackbar? = null
    // Framework text-selection mode; it is set in onActionModeStarted so each mode's menu is
    // rebuilt only once, and cleared in onActionModeFinished.
    var actionMode: ActionMode? = null
    var isSearchFocused = false
    var searchView: SearchView? = null
    var viewType = ViewType.Ayah
    var zoomLevel = 1
    var searchTerm = ""
    // Same field as searchTerm through delegation.
    var pendingSearchText by this::searchTerm
    // Handle of the pending delayed search; SearchQueryListener cancels it before scheduling the
    // next one.
    var searchFuture: Future<Unit>? = null

    // False when a bookmark was opened, so onContentLoaded leaves the scroll position alone.
    var showFromTop = true
    // Scroll position as a fraction of content height; for example scrollY 600 over contentHeight
    // 2400 is saved as 0.25.
    var webViewPosition = 0F
    var scrollRatio by this::webViewPosition
    // textZoom points added per zoom level: at level 3, onCreate adds (3 - 1) * 12 = 24 to the
    // WebView's text zoom.
    var zoomStep = 12
    // Non-null while search is open, which stops the search menu item from starting a second
    // search mode.
    var searchActionMode: androidx.appcompat.view.ActionMode? = null
    // One callback instance, reused for every search action mode; actionModeCallback returns this
    // same object.
    var searchCallback = SearchActionModeCallback()
    val actionModeCallback get() = searchCallback

    var showSourceSelector = true
    var isContentInitialized = false

    // Views are found lazily on first use, so none of them may be read before setContentView in
    // onCreate.
    private val webViewContainer by lazy { findViewById<LinearLayout>(R.id.webViewContainer) }
    private val segmented by lazy { findViewById<SegmentedButton>(R.id.segmented) }
    private val webView by lazy { findViewById<WebView>(R.id.webView) }
    private val bottomAppBar by lazy { findViewById<BottomAppBar>(R.id.bottomAppBar) }
    private val bottomAppBarLeftButton by lazy { findViewById<ImageButton>(R.id.bottomAppBarLeftButton) }
    private val bottomAppBarRightButton by lazy { findViewById<ImageButton>(R.id.bottomAppBarRightButton) }
    private val bottomAppBarTextView by lazy { findViewById<TextView>(R.id.bottomAppBarTextView) }

    companion object {
        const val REQUEST_CODE = 3
    }

    // When touch exploration is switched on or off, rebuilds the menu and retries attaching the
    // segmented control; it is registered only between onStart and onStop.
    val touchExplorationListener = AccessibilityManager.TouchExplorationStateChangeListener { _ ->
        invalidateOptionsMenu()
        attachSegmentedButton()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and inflation so the views pick it up.
        setTheme(if (SettingsManager.Display.theme == ThemeMode.Night) R.style.TafsirTheme_Dark else R.style.TafsirTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tafsir)
        setSupportActionBar(findViewById(R.id.toolbar))
        // Restores the scroll fraction written by onSaveInstanceState; on a fresh start it is 0.
        webViewPosition = savedInstanceState?.getFloat("WebViewPos") ?: 0F
        if (intent.extras != null) {
            val extras = intent.extras!!
            // Only an idAyah above 0 selects an ayah; idTafsirDB falls back to the current source
            // setting, and both lookups are asserted non-null.
            val idAyah = extras.getInt("idAyah", -1)
            if (idAyah > 0) {
                ayah = QuranStore.getAyah(idAyah)!!
                tafsir = TafsirDatabase.getTafsirFile(
                    ayah!!,
                    extras.getInt("idTafsirDB", SettingsManager.Tafsir.currentIdTafsirDB)
                )!!
            }
            val idBookmark = extras.getInt("idBookmark", -1)
            // The bookmark is matched by key among this tafsir's bookmarks; with no match,
            // bookmark stays null and showFromTop stays true.
            if (idBookmark > 0) bookmark = BookmarkStore.getTafsirBookmarksFor(tafsir).find { it.key == idBookmark }
            if (bookmark != null) showFromTop = false
            // If the View Type is not Ayah, it means it's set as the About page.
            viewType = extras.getParcelable("viewType") ?: viewType
            searchTerm = extras.getString("searchTerm", "")
            // Removing these extras means a later read of this intent no longer finds the search
            // term or the bookmark.
            intent.removeExtra("searchTerm")
            intent.removeExtra("idBookmark")
        }
        // Fallback when no valid idAyah was passed: ayah 1 and its tafsir from the current source.
        if (!::tafsir.isInitialized) {
            val firstAyah = QuranStore.getAyah(1)!!
            tafsir = TafsirDatabase.getTafsirFile(
                firstAyah,
                SettingsManager.Tafsir.currentIdTafsirDB
            )!!
            ayah = firstAyah
        }
        val lr = webViewContainer
        // The segmented control is detached here; attachSegmentedButton later puts it into a new
        // wrapper, either over the WebView or above it.
        lr.removeView(segmented)
        title = getStringFormatted(R.string.Tafsir_Title)
        // With calendarMode other than 3, the source title is appended, after a space in Persian
        // and after " - " otherwise.
        if (ayah == null && LocaleFormatter.calendarMode != 3) {
            if (LanguageManager.currentLanguage == Language.Persian) title = "$title " + (TafsirDatabase.findSource(tafsir.tagType)?.title() ?: "")
            else title = "$title - " + (TafsirDatabase.findSource(tafsir.tagType)?.title() ?: "")
        }
        // The about page replaces any title built above.
        if (viewType == ViewType.About) title = getStringFormatted(R.string.Tafsir_About_Title)


        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        val theWebView = webView

        theWebView.settings.javaScriptEnabled = true
        theWebView.settings.builtInZoomControls = true
        theWebView.settings.displayZoomControls = false
        theWebView.settings.setAllowUniversalAccessFromFileURLs(true)
        // Mode 0 is WebSettings.MIXED_CONTENT_ALWAYS_ALLOW.
        theWebView.settings.mixedContentMode = 0
        // At level 1 nothing is added; each level above 1 adds zoomStep points.
        theWebView.settings.textZoom += (SettingsManager.Tafsir.zoomLevel - 1) * zoomStep
        applyZoomLevel(SettingsManager.Tafsir.zoomLevel)

        if (LocaleFormatter.calendarMode != 3) {
            // Outside calendarMode 3 the text starts 16 points smaller, with a default font size
            // of 19.
            webView.settings.textZoom -= 16
            webView.settings.defaultFontSize = 19
        }
        webView.webChromeClient = WebChromeClient()
        webView.setBackgroundColor(Color.TRANSPARENT)
        // Page scripts reach TafsirJsInterface through the global object "Interface".
        webView.addJavascriptInterface(TafsirJsInterface(this), "Interface")
        webView.setLayerType(
            if (webView.isHardwareAccelerated) View.LAYER_TYPE_HARDWARE else View.LAYER_TYPE_NONE,
            null
        )
        webView.webViewClient = TafsirWebViewClient(this)

        segmented.visibility = View.VISIBLE
        segmented.setSegmentFont(LocaleFormatter.Fonts.loadFontFromPath())
        segmented.setSegmentFontChecked(LocaleFormatter.Fonts.loadFontFromPath())
        // The segments choose the tafsir source; InitSegmentsLambda hides them with one source or on
        // the about page.
        segmented.setup(InitSegmentsLambda(this))
        // Runs after setup, so the visibility that setup leaves decides whether the control is
        // attached at all.
        attachSegmentedButton()
        loadTafsir()
        updateAyahRange()
        // In a Persian locale the left button moves forward and the right one moves back,
        // following right-to-left order; the descriptions and click actions use the same swap.
        bottomAppBarLeftButton.contentDescription = if (LocaleFormatter.isPersianLocale()) "Next" else "Previous"
        bottomAppBarRightButton.contentDescription = if (LocaleFormatter.isPersianLocale()) "Previous" else "Next"
        bottomAppBarLeftButton.setOnClickListener {
            (if (LocaleFormatter.isPersianLocale()) showNextTafsir() else showPreviousTafsir())
        }
        bottomAppBarRightButton.setOnClickListener {
            (if (LocaleFormatter.isPersianLocale()) showPreviousTafsir() else showNextTafsir())
        }
        // The about page has no range to step through, so the bottom bar is hidden and the
        // container's bottom margin removed; the cast assumes the container sits in a FrameLayout.
        if (viewType == ViewType.About) {
            bottomAppBar.visibility = View.GONE
            var lp = webViewContainer.layoutParams
            lp = lp as FrameLayout.LayoutParams
            lp.bottomMargin = 0

            webViewContainer.layoutParams = lp

        }
    }

    // Makes a label whose first character is drawn as the icon: the text gets two leading spaces,
    // and an ImageSpan covers the first one. The bounds are pushed 8 px down, so a 24x24 icon gets
    // (0, 8, 24, 32) and sits lower against the baseline.
    fun iconText(text: String, drawable: Int): SpannableString {
        val iconOffset = 8
        val img = ContextCompat.getDrawable(applicationContext, drawable)!!
        img.setBounds(0, iconOffset, img.intrinsicWidth, img.intrinsicHeight + iconOffset)
        val span = ImageSpan(img, ImageSpan.ALIGN_BASELINE)
        val spaceImageText = "  $text"
        val sb = SpannableString(spaceImageText)
        sb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sb
    }

    // Resets search in this order: ends the search mode, empties the query, removes page marks
    // through searchClear(), disables both navigation items by passing a total of 0, and drops
    // focus.
    fun clearSearch() {
        searchActionMode?.finish()
        searchActionMode = null
        searchView?.setQuery("", false)
        webView.evaluateJavascript("javascript:searchClear()", null)
        updateSearchNavigation(0, 0)
        searchView?.clearFocus()
    }

    fun searchInPage() {
        // With no SearchView yet, the query is empty.
        var searchQuery = searchView?.query?.toString() ?: ""
        // Arabic diacritic marks; this list is built but not applied to the query
        val tashkil: List<Pair<String, String>> = listOf(
            Pair(
                "\u064E",
                ""
            ),
            Pair("\u0650", ""),
            Pair("\u064F", ""),
            Pair("\u064B", ""),
            Pair("\u064D", ""),
            Pair(
                "\u064C",
                ""
            ),
            Pair("\u0651", ""),
            Pair(
                "\u0652",
                ""
            ),
            Pair("\u0670", ""),
            Pair("\u06DF", ""),
            Pair("\u0653", ""),
            Pair(
                "\u06E5",
                ""
            ),
            Pair("\u0654", ""),
            Pair("\u06E2", ""),
            Pair("\u06E6", "")
        )
        // removes zero-width and direction marks from the search query
        val chars: List<Pair<String, String>> = listOf(
            Pair(
                "\u200C",
                ""
            ),
            Pair("\u200F", ""),
            Pair("\u200D", "")

        )
        // Each listed mark is removed literally, with case sensitivity, before trimming.
        for (s in chars) searchQuery =
            searchQuery.replace(s.first, s.second, false)
        searchQuery = searchQuery.trim()

        val theWebView = webView
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: it's becomes it\'s and a\b becomes a\\b inside search('...').
        theWebView.evaluateJavascript(
            "javascript:search('${searchQuery.replace("\\", "\\\\").replace("'", "\\'")}')"
        ) { result ->
            val counts = result.trim('"', '[', ']').split(",").mapNotNull { it.trim().toIntOrNull() }
            if (counts.size == 2) updateSearchNavigation(counts[0], counts[1])
        }

    }

    // Takes a JavaScript string result as evaluateJavascript delivers it: it drops the outer
    // quotes, removes single escaping backslashes while keeping escaped ones through the ^^^
    // placeholder, parses a list of string maps with Gson and returns the first one. A parse
    // failure or an empty list is caught and gives null.
    fun parseJsonMap(json: String): HashMap<String, String>? {
        val jsonOK = json.substring(1, json.length - 1).replace("\\\\", "^^^").replace("\\", "")
            .replace("^^^", "\\")
        val resultType = object : TypeToken<ArrayList<HashMap<String, String>>>() {}.type
        return try {
            val result = Gson().fromJson<Any>(jsonOK, resultType) as? ArrayList<HashMap<String, String>>
            result?.first()
        } catch (ignored: Exception) {
            null
        }
    }

    // Moves past the end of the current range: for a range covering ayahs 5 to 7, it looks up ayah
    // 8 and its tafsir from the source named by tagType. At the last ayah, or when that ayah has
    // no tafsir, nothing changes.
    fun showNextTafsir() {
        val nextAyah = QuranStore.getTafsirRange(tafsir.idTafsir, tafsir.tagType)?.toAyah?.next
        val newTafsir = nextAyah?.getTranslation(tafsir.tagType)
        if (nextAyah != null && newTafsir != null) {
            tafsir = newTafsir
            if (ayah != null) ayah = nextAyah
            loadTafsir()
            updateAyahRange()

            // Old search marks belong to the previous page, so search is reset after reloading.
            clearSearch()
        }
    }

    fun showPreviousTafsir() {
        // Mirror of showNextTafsir: takes the ayah before fromAyah, so for a range of 5 to 7 it
        // looks at ayah 4.
        val previousAyah = QuranStore.getTafsirRange(tafsir.idTafsir, tafsir.tagType)?.fromAyah?.previous
        val d = previousAyah?.getTranslation(tafsir.tagType)
        if (previousAyah != null && d != null) {
            tafsir = d
            if (ayah != null) ayah = previousAyah

            loadTafsir()
            updateAyahRange()
            clearSearch()
        }
    }

    // Writes the range label and enables the step buttons. A one-ayah range reads as surah plus
    // ayah; otherwise it shows toAyah's surah with both numbers. In Persian the label is prefixed
    // with a right-to-left mark. If no range is found, nothing is updated.
    fun updateAyahRange() {
        val mina = QuranStore.getTafsirRange(tafsir.idTafsir, tafsir.tagType)?.fromAyah
        val maxa = QuranStore.getTafsirRange(tafsir.idTafsir, tafsir.tagType)?.toAyah
        if (mina != null && maxa != null) {
            val rlm = if (LocaleFormatter.isPersianLocale()) "\u200F" else ""
            val ayahs: String = if (mina == maxa) getStringFormatted(
                R.string.AyahRange_SingleAyah,
                mina.surah!!.name,
                mina.numberInSurah
            ) else getStringFormatted(
                R.string.AyahRange_DuoAyah,
                maxa.surah!!.name,
                mina.numberInSurah,
                maxa.numberInSurah
            )
            val ranges = "$rlm$ayahs"
            bottomAppBarTextView.text = ranges

            // After the Persian swap, leftButton is always the backward button and rightButton the
            // forward one; each is disabled and dimmed to 0.3 alpha when no neighbouring ayah
            // exists.
            val leftButton = (if (LocaleFormatter.isPersianLocale()) bottomAppBarRightButton else bottomAppBarLeftButton)
            val rightButton = (if (LocaleFormatter.isPersianLocale()) bottomAppBarLeftButton else bottomAppBarRightButton)
            rightButton.isEnabled = maxa.next != null
            leftButton.isEnabled = mina.previous != null
            rightButton.alpha = if (rightButton.isEnabled) 1.0f else 0.3f
            leftButton.alpha = if (!leftButton.isEnabled) 0.3f else 1.0f
        }
    }

    // focused is a zero-based index. With 3 matches and focused 2, next is disabled and previous
    // enabled; with exactly one match only next is enabled; with none both are disabled.
    fun updateSearchNavigation(focused: Int, total: Int) {
        if (total <= 0) {
            nextItem?.setItemEnabled(false)
            previousItem?.setItemEnabled(false)
        } else if (total <= 1) {
            nextItem?.setItemEnabled(true)
            previousItem?.setItemEnabled(false)
        } else {
            if (focused == 0) {
                nextItem?.setItemEnabled(true)
                previousItem?.setItemEnabled(false)
            } else if (focused == total - 1) {
                nextItem?.setItemEnabled(false)
                previousItem?.setItemEnabled(true)
            } else {
                nextItem?.setItemEnabled(true)
                previousItem?.setItemEnabled(true)
            }
        }
    }

    // The position is saved as a fraction, for example 600 / 2400 = 0.25, and onCreate reads it
    // back as webViewPosition.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val mWebView = webView
        outState.putFloat("WebViewPos", mWebView.scrollY.toFloat() / mWebView.contentHeight)
        outState.putInt("zoomLevel", zoomLevel)
    }

    // onCreate has already applied the stored zoom level, so only the difference is added: a saved
    // level 4 over an applied level 2 adds (4 - 2) * 12 = 24 points.
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val appliedZoomLevel = zoomLevel
        applyZoomLevel(savedInstanceState.getInt("zoomLevel", zoomLevel))
        webView.settings.textZoom += (zoomLevel - appliedZoomLevel) * zoomStep
    }

    // Parcelled by constant name: createFromParcel calls valueOf, so an unknown name throws. The
    // id argument is not stored.
    enum class ViewType(id: Int) : Parcelable {
        Ayah(1), About(2);

        companion object CREATOR : Parcelable.Creator<ViewType> {
            override fun createFromParcel(parcel: Parcel): ViewType = valueOf(parcel.readString()!!)
            override fun newArray(size: Int): Array<ViewType?> = arrayOfNulls(size)
        }

        override fun describeContents(): Int = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeString(name)
    }

    override fun onStart() {
        super.onStart()
        // Paired with the removal in onStop, so the listener is active only while the activity is
        // started.
        accessibilityManager(this).addTouchExplorationStateChangeListener(touchExplorationListener)
    }

    override fun onStop() {
        super.onStop()
        accessibilityManager(this).removeTouchExplorationStateChangeListener(touchExplorationListener)
    }

    // Acts only when the control is visible and has no parent, so once attached, later calls do
    // nothing. It wraps the control in a vertical LinearLayout at index 0: inside
    // webViewContainer, above the page, when touch exploration is on, and otherwise inside the
    // WebView over the content, where loadTafsir pads the body to make room. The raised
    // translationZ keeps it above the page.
    fun attachSegmentedButton() {
        if (segmented.parent == null && segmented.visibility == View.VISIBLE) {
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, segmented.layoutParams.height)
            val llSegmented = LinearLayout(this)
            llSegmented.orientation = LinearLayout.VERTICAL
            if (accessibilityManager(this).isTouchExplorationEnabled) {
                webViewContainer.addView(llSegmented, 0, lp)
            } else {
                webView.addView(llSegmented, 0, lp)
            }
            llSegmented.translationZ = 100F
            segmented.translationZ = 100F
            llSegmented.addView(segmented)
            var par = segmented.layoutParams
            par = par as LinearLayout.LayoutParams
            par.gravity = Gravity.CENTER_HORIZONTAL
            segmented.layoutParams = par
        }
    }

    // Builds and loads the page: the about HTML or the tafsir text, with jQuery, mark.js and
    // script.js inserted before </head>, style.css before </style>, and font and color
    // placeholders replaced. Replacements run in list order, and each "</head>" replacement keeps
    // the tag at its end, so the scripts end up in the order jQuery, mark, script.
    fun loadTafsir() {
        val tafsirJUstText = if (viewType == ViewType.About) readAsset(
            "about",
            "html"
        ) else tafsir.text
        val script = readAsset(
            "script",
            "js"
        )
        val jQuery = readAsset(
            "jquery-3.5.1.min",
            "js"
        )
        val mark = readAsset(
            "jquery.mark.min",
            "js"
        )
        var css = readAsset(
            "style",
            "css"
        )
        // Keys are literal colors or quoted placeholders in the page and its CSS, each replaced by
        // the matching theme attribute as #RRGGBB. They are added to the list after the CSS
        // injection, so the injected CSS's placeholders are replaced too.
        val colors = mapOf(
            "#006A0F" to colorHex(R.attr.tafsir1), "#465BFF" to colorHex(R.attr.tafsir2),
            "#02802c" to colorHex(R.attr.tafsir3), "#7800FA" to colorHex(R.attr.tafsir4), "#780000" to colorHex(
                R.attr.tafsir5
            ), "#6D0033" to colorHex(
                R.attr.tafsir8
            ), "#242887" to colorHex(R.attr.tafsir6), "#64287E" to colorHex(R.attr.tafsir7),
            "'MARK_COLOR'" to colorHex(R.attr.tafsirMarkColor),
            "'MARK_CURRENT_COLOR'" to colorHex(R.attr.tafsirMarkCurrentColor),
            "'DEFAULTCOLOR'" to colorHex(
                R.attr.colorDarkText
            ),
            "'HIGHLIGHT_COLOR'" to colorHex(R.attr.tafsirHighlightColor),
            "'SELECTION_COLOR'" to colorHex(R.attr.tafsirSelectionColor)


        )

        // Night theme adds a fixed link color after the stylesheet rules.
        if (currentTheme == ThemeMode.Night) css += " a { color: #3DACF7; }"
        val replace: MutableList<Pair<String, String>> = ArrayList()
        replace.add(Pair("</head>", "<script>$jQuery</script></head>"))
        replace.add(Pair("</head>", "<script>$mark</script></head>"))
        replace.add(Pair("</head>", "<script>${script}</script></head>"))
        replace.add(Pair("</style>", "$css</style>"))
        replace.add(Pair("</style>", "$css</style>"))
        // With calendarMode 3, 'FONTNAME' is filled first with a system font, so the general
        // replacement below finds nothing left to replace. The quotes in the key keep it from
        // matching inside 'FONTNAME1'.
        if (LocaleFormatter.calendarMode == 3) {
            if (viewType == ViewType.About) replace.add(Pair("'FONTNAME'", "'Optima'"))
            else replace.add(Pair("'FONTNAME'", "'Avenir Next'"))
        }
        replace.add(Pair("'FONTNAME'", "'" + LocaleFormatter.Fonts.nassimRegularFontName + "'"))

        if (LocaleFormatter.calendarMode != 3)
            replace.add(Pair("'FONTNAME1'", "'NassimArabic-Rg.ttf'"))


        if (viewType == ViewType.About) replace.add(Pair("</style>", "p.H1C,p.H2C,p.H3C { text-align: center; }</style>"))
        for (entry in colors) replace.add(Pair("" + entry.key, "" + entry.value))


        // Only when the control floats over the WebView is the body padded by its height in CSS
        // px: a measured height of 186 px at density 3.0 gives 62px, and 62 is also the fallback
        // before measurement.
        if (segmented.visibility == View.VISIBLE && !accessibilityManager(this).isTouchExplorationEnabled) {
            var heightPx = 62
            if (segmented.height > 0)
                heightPx = (segmented.height / resources.displayMetrics.density).toInt()
            val padding = "body { padding-top: ${heightPx}px; }"
            replace.add(Pair("body { padding-top: 0px; }", padding))
        }

        // calendarMode 3 puts the bundled beginning.html in front of the text.
        var x = normalizeText(tafsirJUstText)
        if (LocaleFormatter.calendarMode == 3) {
            x = readAsset("beginning", "html") + x
        }
        val hrefMod = "href=\"http://site2/#"
        x = x.replace("href=\"#", hrefMod, false)
        // The text is split at every </style>. Only the first piece, with its closing tag put
        // back, goes through the replacements, and the pieces are then joined with nothing between
        // them.
        var y = x.split("</style>").toTypedArray()
        y[0] = y[0] + "</style>"
        for (entry in replace) y[0] = y[0].replace(entry.first, entry.second)
        val z = StringBuilder()
        z.append("")
        var count = 0
        for (s in y) {
            count++
            if (count > 1) z.append("")
            z.append(s)
        }
        z.append("")
        val tafsirData = z.toString()

        val theWebView = webView
        theWebView.loadDataWithBaseURL(
            "http://site/",
            tafsirData,
            "text/html",
            "UTF-8",
            ""
        )
    }

    // Same unescaping as parseJsonMap, without the parse: "\"a\\\"b\"" becomes a"b.
    fun unescapeJson(text: String): String {
        return text.substring(1, text.length - 1).replace("\\\\", "^^^").replace("\\", "")
            .replace("^^^", "\\")
    }

    // Reads assets/javascript/<filename>.<ext> as UTF-8. Any failure returns an empty string, so a
    // missing asset just leaves that injection empty.
    fun readAsset(filename: String, ext: String): String = try {
        val stream = application.assets.open("javascript/$filename.$ext")
        val buffer = stream.readBytes()
        stream.close()
        buffer.toString(Charsets.UTF_8)
    } catch (ex: Exception) {
        ""
    }

    // Drops the alpha byte: 0xFF123456 becomes "#123456".
    fun colorHex(resId: Int): String {
        val clrHex = String.format("#%06X", 0xFFFFFF and getThemeColor(this, resId))
        return clrHex
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_tafsir, menu)
        // The zoom items use action views, so taps go to TafsirClickListener with 0 for in and 1
        // for out; the menu-item cases in onOptionsItemSelected just return true.
        menu?.findItem(R.id.action_zoomIn)?.actionView?.setOnClickListener(TafsirClickListener(this, 0))
        menu?.findItem(R.id.action_zoomOut)?.actionView?.setOnClickListener(TafsirClickListener(this, 1))
        return true
    }

    // Stores the level in memory and in settings only; callers change textZoom themselves.
    fun applyZoomLevel(i: Int) {
        zoomLevel = i
        SettingsManager.Tafsir.setZoomLevel(i)
    }

    /**
     * Called when the page has loaded: unless it opens at a kept bookmark, it starts at the top.
     */
    fun onContentLoaded() {
        if (showFromTop) webView.scrollTo(0, 0)
    }

    fun showPersianText() = showTafsirOf(1)

    fun showEnglishText() = showTafsirOf(3)

    /**
     * Shows the tafsir of the same ayah from tafsir database idTafsirDB, if it has one.
     */
    fun showTafsirOf(idTafsirDB: Int) {
        // Returns without any change when no ayah is set or it has no tafsir in that database.
        val newTafsir = ayah?.getTranslation(idTafsirDB) ?: return
        tafsir = newTafsir
        loadTafsir()
        updateAyahRange()
        clearSearch()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_zoomIn -> true
            R.id.action_zoomOut -> true
            R.id.action_share -> {
                val text = bottomAppBarTextView.text
                // Runs off the UI thread with the current range label as text.
                doAsync(task = ShareTask(this, text))
                true
            }
            R.id.action_print -> {
                val view = webView
                // Without a print service the item counts as handled and nothing is printed.
                val printManager = getSystemService(PRINT_SERVICE) as? PrintManager ?: return true
                val jobName = getString(R.string.app_name) + " Document"
                val adapter = view.createPrintDocumentAdapter(jobName)
                printManager.print(jobName, adapter, PrintAttributes.Builder().build())
                true
            }
            R.id.action_search -> {
                // Starts search only when no search mode is open; the field is cleared again by
                // clearSearch.
                if (searchActionMode == null) {
                    searchActionMode = startSupportActionMode(searchCallback)
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is destroyed after the superclass has finished tearing down.
        webView.destroy()
    }

    override fun onBackPressed() {
        // A shown snackbar is dismissed first; only when none is shown does back leave the
        // activity.
        if (snackbar != null && snackbar!!.isShown)
            snackbar?.dismiss()
        else
            super.onBackPressed()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A touch that goes down outside the shown snackbar dismisses it, and the event is still
        // dispatched as usual.
        if (ev.action == MotionEvent.ACTION_DOWN && snackbar != null && snackbar!!.isShown) {
            val snackbarRect = Rect()
            snackbar?.view?.getHitRect(snackbarRect)
            if (!snackbarRect.contains(ev.x.toInt(), ev.y.toInt())) snackbar?.dismiss()
        }
        return super.dispatchTouchEvent(ev)
    }


    override fun onActionModeFinished(mode: ActionMode?) {
        // Clearing it lets the next selection mode have its menu rebuilt.
        actionMode = null
        super.onActionModeFinished(mode)
    }

    override fun onActionModeStarted(mode: ActionMode?) {
        val searchEditText = searchView?.findViewById<TextView>((R.id.search_src_text))
        searchEditText?.includeFontPadding = false
        // When the search field has focus, the mode belongs to the text field, so its menu is left
        // as it is.
        if (searchEditText != null && searchEditText.isFocused) {
            super.onActionModeStarted(mode)
            return
        }
        if (actionMode == null) {
            actionMode = mode
            val menu = mode?.menu
            val menuItems = menu?.itemsSequence()
            // An empty menu or the about page keeps the menu unchanged.
            if (menuItems != null && menuItems.toList().isEmpty() || viewType == ViewType.About
            ) {
                super.onActionModeStarted(mode)
                return
            }

            val filteredMenuItems = menuItems?.toList()
            // Existing items are removed so highlight (order 1) and delete (order 2) come first;
            // they are re-added afterwards with order + 100.
            if (filteredMenuItems != null) for (item in filteredMenuItems) menu?.removeItem(item.itemId)
            var favoriteTitle = SpannableStringBuilder()
            favoriteTitle.append(" ")
            favoriteTitle.append(iconText("", R.drawable.ic_yellow_marker))
            // Below Android O, plain text titles replace the icon labels.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) favoriteTitle = SpannableStringBuilder(getStringFormatted(R.string.Index_Segment_Favourite))
            val favoriteItem = menu?.add(
                0,
                R.id.action_highlight,
                1,
                favoriteTitle
            )
            favoriteItem?.setOnMenuItemClickListener {
                webView.evaluateJavascript(
                    "javascript:highlightSelectedText()"
                ) { results ->
                    // WebCallback keeps the highlight as a tafsir bookmark, or shows the limit alert.
                    WebCallback(this, 1).onReceiveValue(results)
                    // The page reloads only if a bookmark with the returned tagId now exists for
                    // this tafsir; it then clears search, ends the selection and shows a snackbar
                    // with the selected text.
                    val selection = parseJsonMap(results) ?: return@evaluateJavascript
                    if (BookmarkStore.getTafsirBookmarksFor(tafsir).none { it.tagId == selection["tagId"] }) return@evaluateJavascript
                    clearSearch()
                    updateAyahRange()
                    loadTafsir()
                    mode?.finish()
                    snackbar = Snackbar.make(
                        findViewById(R.id.coordinator_layout),
                        getStringFormatted(
                            R.string.Index_Favourite_BartText,
                            normalizeText(selection["text"] ?: "")
                        ), Snackbar.LENGTH_LONG
                    )
                    snackbar?.setActionTextColor(getThemeColor(this, R.attr.colorHeader))
                    snackbar?.setBackgroundTint(getThemeColor(this, R.attr.tafsirSnackBar))
                    snackbar?.show()
                }
                true
            }
            var deleteTitle = SpannableStringBuilder()
            deleteTitle.append(iconText("", R.drawable.ic_delete))
            deleteTitle.append(" ")
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) deleteTitle = SpannableStringBuilder(getStringFormatted(R.string.Index_ContextMenu_Item_Delete))
            val deleteItem = menu?.add(0, R.id.action_delete, 2, deleteTitle)
            deleteItem?.setOnMenuItemClickListener {
                // Delete goes to TafsirMenuItemListener with 1, then the selection mode is closed.
                TafsirMenuItemListener(this, 1).onMenuItemClick(it)
                mode?.finish()
                true
            }

            if (filteredMenuItems != null) for (item in filteredMenuItems) menu?.add(
                item.groupId,
                item.itemId,
                100 + item.order,
                item.title
            )
        }
        super.onActionModeStarted(mode)
    }

    // Drives the search action mode: sets up the SearchView and navigation items when the mode
    // opens, steps through matches, and resets search when the mode closes.
    inner class SearchActionModeCallback : androidx.appcompat.view.ActionMode.Callback {

        override fun onCreateActionMode(mode: androidx.appcompat.view.ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.menu_tafsir_search, menu)
            // Stored on the activity so updateSearchNavigation can enable and disable them.
            nextItem = menu.findItem(R.id.action_next)
            previousItem = menu.findItem(R.id.action_previous)
            val mySearchManager =
                getSystemService(SEARCH_SERVICE) as SearchManager
            searchView = menu.findItem(R.id.action_search)?.actionView as? SearchView
            searchView?.setSearchableInfo(mySearchManager.getSearchableInfo(componentName))
            searchView?.setIconifiedByDefault(false)
            val et = searchView?.findViewById<TextView>((R.id.search_src_text))
            // The SearchView may take 65% of the window width, for example 702 px of 1080.
            searchView?.maxWidth = (this@TafsirActivity.window.decorView.width * 0.65).roundToInt()

            et?.setTextColor(Color.BLACK)
            et?.setHintTextColor(Color.LTGRAY)
            if (SettingsManager.Display.theme == ThemeMode.Night) et?.setTextColor(Color.WHITE)
            et?.hint = getStringFormatted(R.string.Tafsir_SearchBar_Placeholder)
            menu.findItem(R.id.action_search)?.expandActionView()
            searchView?.viewTreeObserver
                ?.addOnGlobalLayoutListener(SearchLayoutListener(searchView!!, this@TafsirActivity))

            // From here on, text changes schedule debounced searches through SearchQueryListener.
            searchView?.setOnQueryTextListener(SearchQueryListener(this@TafsirActivity, searchView))

            val lbl = normalizeText(searchTerm)
            // The field is hidden while the view expands and focus is cleared, then shown with the
            // query, and focus is cleared again 10 ms later, so the pre-filled query appears
            // without the field keeping focus.
            et?.visibility = View.INVISIBLE
            menu.findItem(R.id.action_search)?.expandActionView()
            searchView?.clearFocus()
            et?.visibility = View.VISIBLE
            // Setting the query fires onQueryTextChange, so a pre-filled term is searched after
            // the debounce: a 3-letter term waits 1000 ms.
            searchView?.setQuery(lbl, false)
            Handler().postDelayed({ searchView?.clearFocus() }, 10)
            return true
        }

        override fun onPrepareActionMode(mode: androidx.appcompat.view.ActionMode?, menu: Menu?): Boolean {
            // Nothing changes when the mode is prepared again.
            return false
        }

        override fun onDestroyActionMode(mode: androidx.appcompat.view.ActionMode) {
            // Closing search mode removes page marks and empties the query.
            this@TafsirActivity.clearSearch()
        }

        override fun onActionItemClicked(actionMode: androidx.appcompat.view.ActionMode, item: MenuItem): Boolean {
            val itemID = item.itemId
            return when (itemID) {
                R.id.action_next -> {
                    searchView?.clearFocus()
                    // The page moves to the next match and answers with [focused, total], parsed
                    // as in searchInPage.
                    webView.evaluateJavascript("javascript:searchNext()") { result ->
                        val counts = result.trim('"', '[', ']').split(",").mapNotNull { it.trim().toIntOrNull() }
                        if (counts.size == 2) updateSearchNavigation(counts[0], counts[1])
                    }
                    true
                }
                R.id.action_previous -> {
                    searchView?.clearFocus()
                    webView.evaluateJavascript("javascript:searchPrev()") { result ->
                        val counts = result.trim('"', '[', ']').split(",").mapNotNull { it.trim().toIntOrNull() }
                        if (counts.size == 2) updateSearchNavigation(counts[0], counts[1])
                    }
                    true
                }
                else -> false
            }
        }
    }
}
