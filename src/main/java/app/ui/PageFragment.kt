/*
 * Shows one page of the book in one of two forms: a page image covered by transparent, tappable
 * overlays, one per glyph segment (the mushaf styles), or a RecyclerView of translation rows; when
 * touch exploration is on, a WebView rendering is added for screen readers. onCreate resolves the
 * page, the saved translation and the style from the arguments and registers a local broadcast
 * receiver. onViewCreated fills the label buttons, builds the list adapter and calls setPageStyle,
 * which loads the image, segments and overlays, or the list items. Favourite and noted ayahs are
 * read into lists before overlays and rows are painted, so that highlightAyah can later paint one
 * ayah, found by its tag, over those base colours. The list's scroll position outlives the
 * fragment in companion fields written in onStop.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.ColorMatrixColorFilter
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AlignmentSpan
import android.text.style.LocaleSpan
import android.text.style.RelativeSizeSpan
import android.util.Size
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.nshmura.snappysmoothscroller.SnapType
import com.nshmura.snappysmoothscroller.SnappyLinearLayoutManager
import com.alexvasilkov.gestures.GestureController
import com.alexvasilkov.gestures.Settings
import com.alexvasilkov.gestures.views.GestureFrameLayout
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.quran.ui.TouchListener as WebViewTouchListener
import app.model.Language
import app.model.Translation
import gesture.ZoomStateListener
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.max
import app.quran.Ayah
import app.quran.Glyph as Segment
import app.ui.FocusClickListener as GlyphClickListener
import app.quran.Page
import app.quran.Surah
import net.cyteria.quran.App
import net.cyteria.quran.other.AyahListItem as PageItem
import net.cyteria.quran.store.ThemeMode2
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.BookmarkStore
import net.cyteria.quran.store.LanguageManager
import net.cyteria.quran.store.TextStyle
import net.cyteria.quran.store.NoteStore
import net.cyteria.quran.store.PageStore
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.AyahTimingStyles
import net.cyteria.quran.view.fragment.PlayState as HighlightType
import net.cyteria.quran.view.fragment.ViewType as PageViewStyle
import net.cyteria.quran_persian.R
import app.audio.LocaleFormatter
import app.audio.SettingsNotifications
import app.audio.getStringFormatted
import app.audio.resolveThemeColor
import app.audio.AppNotifications
import util.SpanHelper
import web.AyahClickAction
import app.ui.ReaderCallbacks as PageFragmentListener
import app.ui.ReaderActionClickListener as PageClickListener
import app.ui.ListenerBridge as PageItemClickListener
import app.ui.GestureTouchListener as PageTouchListener
import app.ui.ScrollRunnable as PageDelayedAction
import app.ui.AnimatorAssignTask as ItemAnimatorRestoreAction
import app.ui.TranslationHeaderAdapter as PageAdapter
import app.ui.DeferredActionTask as ScrollStateRestoreAction
import app.ui.VerseLongClickListener as GlyphLongClickListener

/**
 * The host activity must implement PageFragmentListener. Mushaf overlays are tagged with an ayah's
 * numberInJuz, and that tag is used throughout as a 1-based index into page.ayahs, so tag 3 refers
 * to page.ayahs[2].
 */
class PageFragment : Fragment() {

    // The views of fragment_page; each reads null once the view is destroyed.
    private val pageButton: Button get() = findCachedView(R.id.pageButton)
    private val surahButton: Button get() = findCachedView(R.id.surahButton)
    private val hizbButton: Button get() = findCachedView(R.id.hizbButton)
    private val hizbButtonTop: Button get() = findCachedView(R.id.hizbButtonTop)
    private val pageLabelBackground: View get() = findCachedView(R.id.pageLabelBackground)
    private val recyclerView: RecyclerView get() = findCachedView(R.id.recyclerView)
    private val contentView: GestureFrameLayout get() = findCachedView(R.id.contentView)
    private val contentViewScrollView: ScrollView get() = findCachedView(R.id.contentViewScrollView)
    private val contentViewContainer: ConstraintLayout get() = findCachedView(R.id.contentViewContainer)
    private val switchStyleButton: ImageButton get() = findCachedView(R.id.switchStyleButton)
    private val bookmarkButton: ImageButton get() = findCachedView(R.id.bookmarkButton)
    private val zoomInButton: ImageButton get() = findCachedView(R.id.zoomInButton)
    private val zoomOutButton: ImageButton get() = findCachedView(R.id.zoomOutButton)
    private val nightButton: ImageButton get() = findCachedView(R.id.nightButton)
    private val zoomButton: ImageButton get() = findCachedView(R.id.zoomButton)
    private val rotateButton: ImageButton get() = findCachedView(R.id.rotateButton)
    private val pageContentView: View get() = findCachedView(R.id.pageContentView)
    private val glyphContainerView: ConstraintLayout get() = findCachedView(R.id.glyphContainerView)
    private val imageView: ImageView get() = findCachedView(R.id.imageView)
    private val pageLabelContentView: View get() = findCachedView(R.id.pageLabelContentView)
    private val topViewContainer: View get() = findCachedView(R.id.topViewContainer)
    private val topView: View get() = findCachedView(R.id.topView)

    // Kept while the view lives, so a view moved out of the hierarchy (the landscape page label)
    // is still found; cleared in onDestroyView.
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * The unchecked cast lets each getter above declare a concrete view type. The lookup itself is
     * done by the function below, cache first.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View?> findCachedView(id: Int): T = `_$_findCachedViewById`(id) as T
    /**
     * Only a found view is cached. A miss returns null without storing anything, so a later call,
     * for example after the view is inflated, looks again.
     */
    fun `_$_findCachedViewById`(id: Int): View? = viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }

    /** On a fractional screen density the label background moves up a pixel to close the seam. */
    private fun shouldShiftPageLabel() = resources.displayMetrics.density % 1f != 0f

    /**
     * Pixel size of the page image set in use, from which overlay percentages and scaled image
     * heights are computed. For example, in the 1221×2132 set shown at a width of 1080, the image
     * is 2132*1080/1221 = 1885 px tall (integer division).
     */
    val pageSize: Size
        get() = when {
            LocaleFormatter.calendarMode == 1 || LocaleFormatter.calendarMode == 3 || SettingsManager.Mushaf.current == TextStyle.Clean -> Size(1080, 1714)
            else -> Size(1221, 2132)
        }

    /**
     * Set in onCreate from ARG_PARAM1. Any member that reads it before onCreate throws, being
     * lateinit.
     */
    lateinit var page: Page

    @JvmField var isDataLoaded: Boolean = false

    @JvmField var highlightPendingCount: Int = 0

    /**
     * Assigned in onAttach. onAttach throws if the host does not implement the interface.
     */
    lateinit var listener: PageFragmentListener

    /**
     * Created in onViewCreated. setTranslation writes into it, so it needs this adapter to exist.
     */
    lateinit var viewAdapter: PageAdapter

    /**
     * The JvmName keeps the property's generated setter from clashing on the JVM with the
     * setTranslation(Translation) function declared below, which has the same signature.
     */
    @set:JvmName("assignTranslation")
    var translation: Translation = SettingsManager.Translations.currentTranslation

    /**
     * Comes from ARG_PARAM2. onViewCreated applies it after the current setting, so it takes
     * precedence for this page.
     */
    var savedTranslation: Translation? = null

    /**
     * Tag (numberInJuz) of the ayah last highlighted by highlightAyah. updateAyahBackgrounds
     * resets it to 0, which matches no highlighted ayah.
     */
    var currentAyahIndex: Int = 0

    /**
     * While true, highlightAyah paints the overlay but leaves the zoomed page where it is.
     */
    var scrollState: Boolean = false

    var favouriteAyahs: MutableList<Ayah> = arrayListOf()

    var notedAyahs: MutableList<Ayah> = arrayListOf()

    /**
     * Filled in the same order as glyphLayouts is built, and rebuildAyahLayouts pairs the two
     * lists by index. Clearing it also makes the next setPageStyle reload the page image.
     */
    var ayahSegments: MutableList<Segment> = arrayListOf()

    var listItems: MutableList<PageItem> = arrayListOf()

    var glyphLayouts: MutableList<ConstraintLayout> = arrayListOf()

    /**
     * List positions whose colour changed and still need an adapter notification.
     * notifyChangedPositions empties it.
     */
    var changedPositions: MutableSet<Int> = mutableSetOf()

    @JvmField var pageStyle: PageViewStyle = PageViewStyle.Mushaf

    @JvmField var highlightType: HighlightType = HighlightType.Normal

    /**
     * Assigned only when touch exploration is enabled.
     */
    var webView: WebView? = null

    var isAccessibilityWebMode: Boolean = false

    /**
     * While true, scrollToAyah returns before moving the list.
     */
    var isUserScrolling: Boolean = false
    @JvmField var isRefreshPending: Boolean = false

    /**
     * Computed once, when the fragment is constructed, from the application's display metrics. On
     * a screen narrower than 1000 dp the top offset is 40 (35 for one style combination); on wider
     * screens it is 30. The bottom offset is always 25.
     */
    private val pagePadding: Rect = run {
        val displayMetrics = App.instance.resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels / displayMetrics.density
        val topOffset = when {
            screenWidth < 1000 -> {
                when {
                    LocaleFormatter.calendarMode == 2 && SettingsManager.Mushaf.current == TextStyle.Farsi -> 35
                    else -> 40
                }
            }
            else -> 30
        }

        val bottomOffset = 25

        Rect(0, topOffset, 0, bottomOffset)
    }

    /**
     * The host activity becomes the listener. Any other host makes attachment fail with a
     * RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PageFragmentListener) {
            listener = context
        } else throw RuntimeException("$context Must implement Interface")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val param1 = it.getInt(ARG_PARAM1)
            // An index not found in PageStore falls back to page 1. The !! throws if the pages are
            // not loaded or page 1 is missing as well.
            page = PageStore.pages?.firstOrNull { p -> p.index == param1 }
                ?: PageStore.pages?.firstOrNull { p -> p.index == 1 }!!
            val param2 = it.getInt(ARG_PARAM2, -1)
            // savedTranslation is left null when the id, -1 by default, finds no timing.
            AyahTimingStyles.findTimingById(param2)?.also { trans -> savedTranslation = trans }
            val param3 = it.getInt(ARG_PARAM3, 1)
            // Defaults to style code 1. An unknown code keeps the Mushaf default.
            PageViewStyle.fromValue(param3)?.also { style -> pageStyle = style }
        }

        // Registered against the application context. onDetach removes all five registrations at
        // once, since unregisterReceiver drops every filter registered for that receiver.
        val ctx = App.instance
        LocalBroadcastManager.getInstance(ctx).registerReceiver(updateReceiver, IntentFilter(SettingsNotifications.currentTranslationChangedNotification))
        LocalBroadcastManager.getInstance(ctx).registerReceiver(updateReceiver, IntentFilter(SettingsNotifications.translationFontSizeChangedNotification))
        LocalBroadcastManager.getInstance(ctx).registerReceiver(updateReceiver, IntentFilter(AppNotifications.forcedTranslationChangedNotification))
        LocalBroadcastManager.getInstance(ctx).registerReceiver(updateReceiver, IntentFilter(AppNotifications.pageStyleChangedNotification))
        LocalBroadcastManager.getInstance(ctx).registerReceiver(updateReceiver, IntentFilter(SettingsNotifications.themeChangedNotification))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Both lists must be filled before the overlays and rows below are painted, since the
        // background choices read them.
        loadFavouriteAyahs()
        loadNotedAyahs()

        // surahName and hizbName come from the page's first ayah, while the variable hizb holds
        // the juz title of its last ayah. Any of them is empty when the page has no ayahs.
        val surahName = page.ayahs.firstOrNull()?.surah?.name ?: ""
        val hizbName = page.ayahs.firstOrNull()?.hizb?.hizbLabel ?: ""
        val hizb = page.ayahs.lastOrNull()?.juz?.title ?: ""
        val pageNumber = getStringFormatted(R.string.LocaleNumber, page.index)

        pageButton.text = pageNumber
        pageButton.contentDescription =
            getStringFormatted(R.string.Page, page.index)
        surahButton.visibility = View.VISIBLE
        // Only a laid-out button 1 to 62 px wide is treated as too narrow: it is blanked and
        // hidden, and its surah name moves into the hizb button. Width 0 (not yet measured) takes
        // the normal branch.
        if (surahButton.width in 1..62) {
            surahButton.text = ""
            surahButton.visibility = View.INVISIBLE

            hizbButton.text = surahName.plus("     ").plus(hizbName)
        }
        else {
            // For English the button shows two lines, the Arabic name above the localized one. A
            // negative 6 dp bottom margin pulls the second line up.
            surahButton.text = if (LanguageManager.currentLanguage == Language.English) "${page.ayahs.firstOrNull()?.surah?.nameAR}\n$surahName" else surahName
            surahButton.maxLines = if (LanguageManager.currentLanguage == Language.English) 2 else 1
            (surahButton.layoutParams as LinearLayout.LayoutParams).bottomMargin =
                if (LanguageManager.currentLanguage == Language.English) -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6F, resources.displayMetrics).toInt() else 0

            hizbButton.text = hizbName.plus("     ").plus(hizb)
            hizbButtonTop.text = hizbName.plus("     ").plus(hizb)
            hizbButtonTop.translationY = 0F
            if (LanguageManager.currentLanguage == Language.English) {
                // In English the top hizb label splits onto two lines and is shifted 3 dp down.
                // Other languages reset it to one line with no shift.
                hizbButtonTop.text = hizbName.plus("\n").plus(hizb)
                hizbButtonTop.translationY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3F, resources.displayMetrics)
            }
        }

        if (shouldShiftPageLabel()) pageLabelBackground.translationY =
            if (shouldShiftPageLabel()) -1F else 0F

        updateHizbVisibility()
        updateBookmarkButton()

        recyclerView.setHasFixedSize(true)

        // Scrolls snap an item's start to the top over 20 ms, decelerating.
        val layoutManager = SnappyLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        layoutManager.setSnapType(SnapType.START)
        layoutManager.setSnapInterpolator(DecelerateInterpolator())
        layoutManager.setSnapDuration(20)
        recyclerView.layoutManager = layoutManager
        viewAdapter = PageAdapter(requireActivity())
        recyclerView.adapter = viewAdapter
        // The setting's translation is applied first, then the saved one, if any, overrides it.
        setTranslation(SettingsManager.Translations.currentTranslation)
        savedTranslation?.let { setTranslation(it) }

        recyclerView.addOnScrollListener(ScrollStateListener(recyclerView, RecyclerScrollCallback(this)))

        contentView.setOnClickListener(PageClickListener(this, 11))
        this.view?.setOnClickListener(PageClickListener(this, 12))
        if (contentViewScrollView.visibility == View.VISIBLE) {
            contentViewContainer.setOnClickListener(PageClickListener(this, 13))
        }

        recyclerView.addOnItemTouchListener(RecyclerTouchListener(context, recyclerView, PageItemClickListener(this)))
        // A long press on a translation row opens the ayah's menu, as on the mushaf overlays.
        recyclerView.addOnChildAttachStateChangeListener(LongClickAttachListener(recyclerView, HizbClickListener(this)))

        recyclerView.setOnTouchListener(PageTouchListener(this, 1))

        recyclerView.scrollBy(0, 1)
        recyclerView.scrollBy(0, -1)

        // This style switch is hidden for calendarMode 1 only.
        if (LocaleFormatter.calendarMode == 1) switchStyleButton.visibility = View.GONE

        switchStyleButton.setOnClickListener(PageClickListener(this, 0))
        bookmarkButton.setOnClickListener(PageClickListener(this, 2))
        surahButton.setOnClickListener(PageClickListener(this, 3))
        pageButton.setOnClickListener(PageClickListener(this, 4))
        hizbButton.setOnClickListener(PageClickListener(this, 5))
        hizbButtonTop.setOnClickListener(PageClickListener(this, 6))
        zoomInButton.setOnClickListener(PageClickListener(this, 7))
        zoomOutButton.setOnClickListener(PageClickListener(this, 8))
        nightButton.setOnClickListener(PageClickListener(this, 9))
        zoomButton.setOnClickListener(PageClickListener(this, 10))
        rotateButton.setOnClickListener(PageClickListener(this, 1))

        // Pads the glyph overlay horizontally so it lines up with the scaled page image
        view.viewTreeObserver?.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Once the page's view is gone, the listener leaves the window's observer, which
                // its detached view no longer reaches.
                if (this@PageFragment.view == null) {
                    activity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    return
                }
                // Waits for a layout with the page image in it: before the image loads, the
                // content's height is 0 and would pad the overlays to the middle.
                if (pageContentView.height == 0) return
                run {
                    if (contentView != null) {
                        val width = contentView.width
                        val height = pageContentView.height
                        // Height the image would take at the gesture view's full width. Example:
                        // width 1080 with the 1221×2132 set gives 1885.
                        val imageHeight = (pageSize.height * width) / pageSize.width
                        // When the view is no taller than that image and at most 70% of it (e.g.
                        // 1200/1885 = 0.64), no padding is applied. The listener is still removed
                        // below, because return@run only leaves the run block.
                        if ((this@PageFragment.view?.height ?: 10000) <= imageHeight) {
                            if ((this@PageFragment.view?.height ?: 0).toFloat() / imageHeight <= 0.7f) return@run
                        }
                        // If the content is shorter than the full-width image, the image is fitted
                        // to the height and centred. Example: width 1080, height 1600 gives
                        // 1221*1600/2132 = 916, so (1080 - 916) / 2 = 82 px of padding on each
                        // side.
                        val padding = if (height < imageHeight)
                            (width.toFloat() - pageSize.width * height / pageSize.height) / 2
                        else 0F
                        glyphContainerView.setPadding(padding.toInt(), 0, padding.toInt(), 0)
                    }
                }
                // Removed after the first layout that has the image, so the padding is computed
                // once per view.
                view.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            }
        })

        // highlight=false: nothing was highlighted yet on a new view.
        setPageStyle(pageStyle, false)
        // The companion state belongs to whichever fragment stopped last. It is restored only when
        // that was this same page and the list is showing. In translation style the list stays
        // invisible until the delayed restore runs.
        savedScrollState?.also { state ->
            if (savedPageIndex == page.index && recyclerView.visibility == View.VISIBLE) {

                if (
                    pageStyle == PageViewStyle.Translation
                ) recyclerView.visibility = View.INVISIBLE

                Handler().postDelayed(ScrollStateRestoreAction(this, state), 20)
            }
        }
        updateZoomButton(resources.configuration.orientation)
        updateRotateButton(resources.configuration.orientation)

        // In the mushaf styles setPageStyle has already filled the segments, so this runs only
        // when the page's ayahs carried no glyphs.
        if (ayahSegments.isEmpty() && (pageStyle == PageViewStyle.Mushaf || pageStyle == PageViewStyle.MushafPreview)) {
            loadAyahSegments()
            rebuildAyahLayouts()
        }
        updateZoomIcon()

        val ctx = context
        if (ctx != null) {
            val displayMetrics = ctx.resources.displayMetrics
            // On screens narrower than 340 dp the bookmark button gets a 125 dp start margin.
            if (displayMetrics.widthPixels / displayMetrics.density < 340) {
                val params = bookmarkButton.layoutParams as? LinearLayout.LayoutParams
                params?.marginStart = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125F, ctx.resources.displayMetrics).toInt()
                bookmarkButton.layoutParams = params
            }
        }
    }

    companion object {

        private const val ARG_PARAM1 = "param1"

        private const val ARG_PARAM2 = "param2"

        private const val ARG_PARAM3 = "param3"

        /**
         * Companion fields are shared by every PageFragment instance and are written in onStop.
         */
        var savedPageIndex: Int? = null

        var savedScrollState: Parcelable? = null

        /**
         * Reads assets/javascript/<name>.<extension> as UTF-8. Any failure, such as a missing
         * asset, returns an empty string.
         */
        fun readJavascriptAsset(name: String, extension: String): String {
            var content = ""
            try {
                val stream = App.instance.assets.open("javascript/$name.$extension")
                content = String(stream.readBytes(), Charsets.UTF_8)
                stream.close()
            } catch (ignore: Exception) {
            }
            return content
        }
    }

    override fun onDetach() {
        super.onDetach()
        try {
            // One call removes every filter registered in onCreate. A failure here is ignored.
            LocalBroadcastManager.getInstance(App.instance).unregisterReceiver(updateReceiver)
        } catch (ignore: Exception) {
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this, the next view created for this fragment would be served the old, destroyed
        // views from the cache.
        viewCache.clear()
    }

    override fun onStop() {
        super.onStop()
        // Saved even when the translation list is hidden. setPageStyle reads it back only for the
        // same page.
        savedScrollState = recyclerView.layoutManager?.let { it as? LinearLayoutManager }?.onSaveInstanceState()
        savedPageIndex = page.index
    }

    override fun onResume() {
        super.onResume()
        Handler().postDelayed(PageDelayedAction(this, 1), 100)
    }

    /**
     * Invoked from page JavaScript on a WebView thread, so the action is posted to the main
     * looper. The id is "a-N" or "t-N", where N is the numberInJuz written into the HTML. "a-3"
     * therefore opens page.ayahs[2]. An id with no part after the dash falls back to the first
     * ayah.
     */
    @JavascriptInterface
    fun clickedOnElement(id: String) {
        val index = id.split("-").getOrNull(1)?.toInt() ?: 1
        val ayah = page.ayahs[index - 1] ?: return
        val wv = webView ?: return
        val rect = Rect(0, 0, 0, 0)
        Handler(Looper.getMainLooper()).post(AyahClickAction(this, ayah, rect, wv))
    }

    // Receiver for broadcasts
    val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when {
                intent.action == SettingsNotifications.currentTranslationChangedNotification -> {
                    // A new translation setting replaces any forced translation, and the rows are
                    // rebuilt.
                    setTranslation(SettingsManager.Translations.currentTranslation)
                    reloadListItems()
                }
                intent.action == SettingsNotifications.translationFontSizeChangedNotification -> {
                    reloadListItems()
                }
                intent.action == AppNotifications.forcedTranslationChangedNotification -> {
                    // A missing extra (-1) or an unknown id falls back to the setting's
                    // translation. A forced translation suppresses the delayed scroll action.
                    val id = intent.getIntExtra("forcedTranslationId", -1)
                    val forcedTranslation = AyahTimingStyles.findTimingById(id)
                    val oldTranslation = translation
                    var allowScrolling = true
                    when {
                        forcedTranslation != null -> { setTranslation(forcedTranslation).also { allowScrolling = false } }
                        else -> setTranslation(SettingsManager.Translations.currentTranslation)
                    }
                    // Stored in the arguments, so a recreated fragment reads the same translation
                    // in onCreate.
                    arguments?.putInt(ARG_PARAM2, translation.id)
                    // Rows are rebuilt only when the translation actually changed.
                    if (oldTranslation != translation) {
                        if (allowScrolling) Handler().postDelayed(PageDelayedAction(this@PageFragment, 0), 10)
                        reloadListItems()
                    }
                }
                intent.action == AppNotifications.pageStyleChangedNotification -> {
                    val modeCode = intent.getIntExtra("pageViewStyle", 1)
                    // An unknown style code leaves the page unchanged. Unlike a change of style
                    // during setup, this path re-highlights the previous ayah.
                    PageViewStyle.fromValue(modeCode)?.also { setPageStyle(it, true) } ?: return
                }
                intent.action == SettingsNotifications.themeChangedNotification -> {
                    // The page on screen takes the new theme as a page opened now does: its
                    // image, and the night filter on it, is loaded again.
                    ayahSegments.clear()
                    setPageStyle(pageStyle, false)
                }
            }
        }
    }

    /**
     * The generated id lets overlays constrain to it. The LTR direction keeps the guide's
     * percentage measured from the left even in an RTL layout, matching image coordinates.
     * Orientation is 0 for horizontal and 1 for vertical.
     */
    fun createGuideline(context: Context, orientation: Int): Guideline {
        val guideline = Guideline(context)
        guideline.id = View.generateViewId()
        guideline.layoutDirection = View.LAYOUT_DIRECTION_LTR
        guideline.isSaveEnabled = false
        val params = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        params.orientation = orientation
        params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        guideline.layoutParams = params
        return guideline
    }

    /**
     * Notifies the collected positions in ascending order, then starts an empty set, so each
     * position is notified once.
     */
    fun notifyChangedPositions() {
        for (position in changedPositions.sorted()) {
            viewAdapter.notifyItemChanged(position)
        }
        changedPositions = LinkedHashSet()
    }

    fun setTranslation(t: Translation) {
        translation = t
        // The adapter keeps its own reference, so rows bound later use the new translation.
        // reloadListItems rebuilds the text.
        viewAdapter.translationSettings = translation
    }

    /**
     * Switches between the image page (Mushaf, MushafPreview) and the translation list.
     * highlight=true re-paints the ayah highlighted before the switch.
     */
    fun setPageStyle(style: PageViewStyle, highlight: Boolean) {
        pageStyle = style
        updateHizbButton()
        updateHizbVisibility()

        val isMushaf = style == PageViewStyle.Mushaf || style == PageViewStyle.MushafPreview
        val orientation = resources.configuration.orientation

        if (isMushaf) {
            // Captured before any repaint, because painting overlays resets currentAyahIndex to 0.
            val oldIndex = currentAyahIndex
            pageContentView.visibility = View.VISIBLE
            // An empty segment list marks the image and overlays as not loaded. The theme receiver
            // clears it to force this reload.
            if (ayahSegments.isEmpty()) {
                imageView.colorFilter = null
                if (SettingsManager.Display.theme == ThemeMode2.Night) {
                    // The matrix maps each RGB channel to 255 minus its value and keeps alpha,
                    // inverting the page colours.
                    val filter = ColorMatrixColorFilter(
                        floatArrayOf(
                            -1f, 0f, 0f, 0f, 255f,
                            0f, -1f, 0f, 0f, 255f,
                            0f, 0f, -1f, 0f, 255f,
                            0f, 0f, 0f, 1f, 0f
                        )
                    )
                    imageView.colorFilter = filter
                }
                contentView.controller.settings.also {
                    it.maxZoom = 2f
                    it.minZoom = 1f
                    it.overzoomFactor = 1f
                    it.fitMethod = Settings.Fit.HORIZONTAL
                }

                // In landscape the page is pinned top-start, fills the viewport and cannot zoom,
                // since maxZoom is 1.
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    contentView.controller.settings.gravity = Gravity.TOP or Gravity.START
                    contentView.controller.settings.maxZoom = 1F
                    contentView.controller.settings.isFillViewport = true
                }

                contentViewScrollView.setOnTouchListener(PageTouchListener(this, 0))

                contentView.controller.addOnStateChangeListener(ZoomStateListener(this))

                val pager = requireActivity().findViewById<View>(R.id.viewPager) as ViewPager2

                val appFlavor = LocaleFormatter.calendarMode
                if (appFlavor != 1 && appFlavor != 3) SettingsManager.Mushaf.current
                if (appFlavor != 1 && appFlavor != 3) SettingsManager.Mushaf.current

                val imageLoader = Glide.with(this)
                page
                // Selects the asset folder and file pattern. For page 5 the result is
                // QuranImagesPersian/005.png or QuranImagesArabic/ar-005.png.
                val prefix = if (appFlavor != 1 && appFlavor != 3 && SettingsManager.Mushaf.current != TextStyle.Clean)
                    "QuranImagesPersian" else "QuranImagesArabic"
                val suffix = if (appFlavor != 1 && appFlavor != 3 && SettingsManager.Mushaf.current != TextStyle.Clean)
                    "%03d" else "ar-%03d"
                val img = "file:///android_asset/$prefix/$suffix.png"
                // Locale.ROOT keeps the zero-padded number in ASCII digits, whatever the device
                // locale.
                val image = String.format(Locale.ROOT, img, page.index)
                val uri = Uri.parse(image)
                imageLoader.`as`(Drawable::class.java)
                    .load(uri)
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(imageView)
                loadAyahSegments()
                rebuildAyahLayouts()
            }
            if (highlight) highlightAyah(oldIndex, highlightType, false)

            imageView.visibility = View.VISIBLE
            contentView.isEnabled = false
            webView?.visibility = if (isAccessibilityWebMode) View.VISIBLE else View.GONE
        } else {
            contentView.isEnabled = true

            // An empty adapter is filled. Otherwise the rows stay as they are, and the item
            // animator is switched off for 100 ms so the switch does not animate.
            if (viewAdapter.itemCount == 0) reloadListItems() else {
                val anim = recyclerView.itemAnimator
                recyclerView.itemAnimator = null
                Handler().postDelayed(ItemAnimatorRestoreAction(this, anim, 1), 100)
            }

            webView?.visibility = View.GONE
        }

        // In landscape the page label is detached and re-added. In mushaf styles it goes inside
        // the scrolled container, pinned to its bottom; otherwise it goes on the root view with
        // bottom gravity. Both get a 6 dp bottom margin.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            (pageLabelContentView.parent as? ViewGroup)?.removeView(pageLabelContentView)
            val marginBottom = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                6F,
                App.instance.resources.displayMetrics
            )
            if (style == PageViewStyle.Mushaf || style == PageViewStyle.MushafPreview) {

                contentViewContainer.addView(pageLabelContentView)
                // The cast holds because addView replaces parameters the new parent rejects with
                // its own type.
                pageLabelContentView.layoutParams = (pageLabelContentView.layoutParams
                        as ConstraintLayout.LayoutParams).also { lp ->
                    lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                    lp.bottomMargin = marginBottom.toInt()
                }
            } else {
                (view as? ViewGroup)?.addView(pageLabelContentView)
                pageLabelContentView.layoutParams = (pageLabelContentView.layoutParams
                        as FrameLayout.LayoutParams).also { lp ->
                    lp.gravity = Gravity.BOTTOM
                    lp.bottomMargin = marginBottom.toInt()
                }
            }
        }

        // The two zoom buttons are hidden only in Mushaf style and are shown in preview and
        // translation styles.
        zoomInButton.visibility =
            if (pageStyle == PageViewStyle.Mushaf) View.GONE else View.VISIBLE

        zoomOutButton.visibility = zoomInButton.visibility

        updateZoomButton(orientation)
        updateRotateButton(orientation)

        // The bookmark button is hidden for previews and is not shown again by this method.
        if (pageStyle == PageViewStyle.MushafPreview) {
            bookmarkButton.visibility = View.GONE
        }

        pageContentView.visibility =
            if (pageStyle == PageViewStyle.Mushaf || pageStyle == PageViewStyle.MushafPreview) View.VISIBLE else View.INVISIBLE

        val s = pageStyle == PageViewStyle.Mushaf || pageStyle == PageViewStyle.MushafPreview
        if  (orientation == Configuration.ORIENTATION_LANDSCAPE)
            contentViewScrollView.visibility = if (s) View.VISIBLE else View.INVISIBLE

        // The list and the image page are never visible together.
        recyclerView.visibility = if (pageStyle == PageViewStyle.Mushaf || pageStyle == PageViewStyle.MushafPreview) View.GONE else View.VISIBLE

        if (isAccessibilityWebMode) pageContentView.visibility = View.GONE
    }

    /**
     * Fades the top bar container and its inner view to full opacity in 330 ms, or at once.
     * Nothing happens while either view is missing.
     */
    fun showTopBar(animated: Boolean) {
        if (topViewContainer != null && topView != null) {
            val containerAnimator = topViewContainer.animate()
            containerAnimator.setInterpolator(LinearInterpolator())
            containerAnimator.setDuration(if (animated) 330L else 0L)
            containerAnimator.alpha(1F)
            containerAnimator.start()
            val topAnimator = topView.animate()
            topAnimator.setInterpolator(LinearInterpolator())
            topAnimator.setDuration(if (!animated) 0L else 330L)
            topAnimator.alpha(1F)
            topAnimator.start()
        }
    }

    /**
     * Fades only the container, so the inner view keeps the alpha showTopBar gave it.
     */
    fun hideTopBar(animated: Boolean) {
        if (topViewContainer == null) return
        val animator = topViewContainer.animate()
        animator.setInterpolator(LinearInterpolator())
        animator.setDuration(if (animated) 330L else 0L)
        animator.alpha(0F)
        animator.start()
    }

    /**
     * The top hizb button is used only in landscape Mushaf style on screens whose larger side
     * exceeds 600 dp, for example an 800×1280 dp tablet turned sideways.
     */
    fun updateHizbButton() {
        when {
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && pageStyle == PageViewStyle.Mushaf && max(resources.configuration.screenWidthDp, resources.configuration.screenHeightDp) > 600 -> {
                hizbButtonTop.visibility = View.VISIBLE
                hizbButton.visibility = View.GONE
            }

            else -> {
                hizbButtonTop.visibility = View.GONE
                hizbButton.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The rotate button is hidden only in portrait outside Mushaf style, which includes
     * MushafPreview.
     */
    fun updateRotateButton(orientation: Int) {

        when {
            orientation != Configuration.ORIENTATION_LANDSCAPE &&
            pageStyle != PageViewStyle.Mushaf -> {
                rotateButton.visibility = View.GONE
            }
            else -> rotateButton.visibility = View.VISIBLE
        }
    }

    fun updateBookmarkButton() {
        // The page's first ayah stands for the page. first() throws on a page with no ayahs.
        val res = when (BookmarkStore.isAyahBookmarked(page.ayahs.first())) {
            true -> R.drawable.ic_bookmark_remove
            else -> R.drawable.ic_bookmark_add
        }
        bookmarkButton.setImageResource(res)
    }

    fun updateHizbVisibility() {
        updateHizbButton()
        hizbButtonTop.maxLines = 1
        if (LanguageManager.currentLanguage == Language.English) hizbButtonTop.maxLines = 2
    }

    fun reloadListItems() {
        val items = ArrayList<PageItem>()
        // Font setting n gives 2n+12 sp-equivalent. With n = 4 that is 20, so titles scale by
        // 20/12 = 1.67, info lines by 16/12 = 1.33 and the bismillah by 18/12 = 1.5.
        val fontSize = (SettingsManager.Translations.fontSize * 2 + 12).toFloat()
        SettingsManager.Translations.fontSize
        val centerSpans = listOf(
            AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
            LocaleFormatter.Fonts.nassimBoldSpan
        )
        val baseSize = 12f
        val titleSize = fontSize / baseSize
        val titleSpans = listOf(RelativeSizeSpan(titleSize))
        val infoSpans = listOf(RelativeSizeSpan((fontSize - 4) / baseSize))
        val bismillahSpans = listOf(RelativeSizeSpan((fontSize - 2) / baseSize))
        val ayahSpans = listOf(RelativeSizeSpan(titleSize))

        for (ayah in page.ayahs) {
            val surah = ayah.surah
            // A surah's first ayah is preceded by a centred header row: the surah title, followed,
            // for calendarMode other than 3, by a Persian line built from the revelation type and
            // ayah count.
            if (surah != null && ayah.numberInSurah == 1) {
                val title = if (LocaleFormatter.calendarMode == 3) "Surah " + surah.nameEN else "سوره " + surah.nameFA
                val titleText = SpannableString(title)
                var header: Spanned = titleText
                for (span in titleSpans) {
                    SpanHelper.addSpan(titleText, span, 0, 33)
                }
                val footer = "\nاین سوره در " +
                        (if (surah.type == Surah.SurahType.Makki) "مکه" else "مدینه") +
                        " نازل شده و دارای " + LocaleFormatter.persianNumberFormatter.format(surah.ayahsCount) + " آیه است"
                val footerText = SpannableString(footer)
                for (span in infoSpans) {
                    SpanHelper.addSpan(footerText, span, 0, 33)
                }
                if (LocaleFormatter.calendarMode != 3) {
                    header = TextUtils.concat(header, footerText) as Spanned
                }
                val headerText = SpannableString(header)
                for (span in centerSpans) {
                    // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so the span covers exactly the existing
                    // text.
                    headerText.setSpan(span, 0, headerText.toString().length, 33)
                }
                items.add(
                    PageItem(ayah, PageItem.HighlightState.Normal, android.R.color.transparent, headerText, "", PageItem.ItemKind.Header)
                )
                val surahIndex = surah.index
                // A bismillah row follows the header except for surahs 1 and 9. Its text is the
                // first stored ayah, translated unless calendarMode is 1.
                if (surahIndex != 1 && surahIndex != 9) {
                    val appFlavor = LocaleFormatter.calendarMode
                    val bismillah = if (appFlavor != 1) AyahStore.ayahs[0].getTranslationText(translation)
                    else AyahStore.ayahs[0].originalText
                    // Plain translations stay literal. Any other format is parsed as HTML before
                    // the played-ayah highlight is applied.
                    val bismillahText = when (translation.format) {
                        Translation.TextFormat.Plain -> SpannableString(bismillah).also { spanned ->
                            if (appFlavor == 3) com.kaopiz.kprogresshud.AppUtils.highlightAllah(spanned, requireActivity())
                        }
                        else -> SpannableString(HtmlCompat.fromHtml(bismillah, 0)).also { spanned ->
                            AyahTimingStyles.highlightPlayedAyah(spanned)
                        }
                    }
                    for (span in bismillahSpans) {
                        SpanHelper.addSpan(bismillahText, span, 0, 33)
                    }
                    for (span in centerSpans) {
                        bismillahText.setSpan(span, 0, bismillahText.toString().length, 33)
                    }
                    items.add(
                        PageItem(ayah, PageItem.HighlightState.Normal, android.R.color.transparent, bismillahText, "", PageItem.ItemKind.Bismillah)
                    )
                }
            }
            val appFlavor = LocaleFormatter.calendarMode
            val subtitle = if (appFlavor == 3) getStringFormatted(R.string.LocaleNumber, ayah.numberInSurah)
            else LocaleFormatter.persianNumberFormatter.format(ayah.numberInSurah)
            var text = ayah.getTranslationText(translation)
            // With no translation text the row falls back to the Arabic text, and a first ayah has
            // the first occurrence of the bismillah removed.
            if (text.isEmpty()) {
                text = ayah.originalText
                val bismillah = AyahStore.ayahs[0].originalText
                if (ayah.numberInSurah == 1 && bismillah.startsWith(bismillah)) {
                    text = text.replaceFirst(bismillah, "")
                }
            }
            val spanned = when (translation.format) {
                Translation.TextFormat.Plain -> SpannableString(text).also { s ->
                    if (appFlavor == 3) com.kaopiz.kprogresshud.AppUtils.highlightAllah(s, requireActivity())
                }
                else -> SpannableString(HtmlCompat.fromHtml(text, 0)).also { s ->
                    AyahTimingStyles.highlightPlayedAyah(s)
                }
            }
            for (span in ayahSpans) {
                spanned.setSpan(span, 0, spanned.toString().length, 33)
            }
            items.add(
                PageItem(ayah, PageItem.HighlightState.Normal, android.R.color.transparent, spanned, subtitle, PageItem.ItemKind.Ayah)
            )
        }
        // Except for calendarMode 1, an empty row goes first, which shifts every other position by
        // one.
        if (LocaleFormatter.calendarMode != 1) {
            items.add(
                0, PageItem(
                    null,
                    PageItem.HighlightState.Normal,
                    android.R.color.transparent,
                    SpannableString(""),
                    "",
                    PageItem.ItemKind.Ayah
                )
            )
        }
        listItems = items
        viewAdapter.setItems(items)
        val anim = recyclerView.itemAnimator
        // The item animator is off during the full refresh and is handed back 100 ms later.
        recyclerView.itemAnimator = null
        viewAdapter.notifyDataSetChanged()
        Handler().postDelayed(ItemAnimatorRestoreAction(this, anim, 0), 100)

        // A translation list that has not been laid out yet is hidden through alpha until the
        // delayed action runs.
        val directRV = (!recyclerView.isLaidOut && pageStyle == PageViewStyle.Translation)
        if (directRV) {
            recyclerView.alpha = 0F
            Handler().postDelayed(PageDelayedAction(this, 3), 10)
        }
        // Read before refreshHighlights resets the index, so the same ayah is highlighted again on
        // the new rows.
        val oldIndex = currentAyahIndex

        refreshHighlights()
        highlightAyah(oldIndex, highlightType, false)
    }

    /**
     * Only portrait Mushaf allows zooming to 2×. Every other case hides the zoom button and caps
     * zoom at 1×. Nothing here makes the button visible again.
     */
    fun updateZoomButton(orientation: Int) {
        when {
            orientation == Configuration.ORIENTATION_PORTRAIT &&
                   pageStyle == PageViewStyle.Mushaf -> contentView.controller.settings.maxZoom = 2F
            else -> {
                zoomButton.visibility = View.GONE
                contentView.controller.settings.maxZoom = 1F
            }
        }
    }

    fun updateZoomIcon() {
        if (contentView == null) return
        listener.onZoomChanged()
        val gestureView = contentView
        val btn = zoomButton
        // The minus icon shows whenever the page is zoomed past its minimum. The listener is told
        // first, on every call.
        if (gestureView.controller.state.zoom > gestureView.controller.settings.minZoom) {
            btn.setImageResource(R.drawable.ic_search_minus)
        } else btn.setImageResource(R.drawable.ic_search_plus)
    }

    /**
     * Toggles zoom. A zoomed page returns to minimum zoom at the origin; otherwise it zooms to
     * maxZoom pivoting on the top-right corner. The state is both animated and set directly, so
     * the icon update reads the new zoom.
     */
    fun resetZoom() {
        val newState = contentView.controller.state.copy()
        val view = contentView
        if (view.controller.state.zoom > view.controller.settings.minZoom) {
            newState.zoomTo(view.controller.settings.minZoom, 0f, 0f)
        } else {
            newState.zoomTo(view.controller.settings.maxZoom / 1, view.width.toFloat(), 0f)
        }
        view.controller.animateStateTo(newState)
        view.controller.state.set(newState)
        updateZoomIcon()
    }

    fun loadFavouriteAyahs() {
        favouriteAyahs = mutableListOf()
        for (ayah in page.ayahs) {
            if (BookmarkStore.isAyahFavourite(ayah)) {
                favouriteAyahs.add(ayah)
            }
        }
    }

    fun loadNotedAyahs() {
        notedAyahs = mutableListOf()
        for (ayah in page.ayahs) {
            if (NoteStore.hasNoteFor(ayah)) {
                notedAyahs.add(ayah)
            }
        }
    }

    fun loadAyahSegments() {
        ayahSegments = mutableListOf()
        for (ayah in page.ayahs) {
            // Ayahs without glyphs add nothing. The resulting order is page order, then glyph
            // order.
            val segments = ayah.glyphs ?: continue
            for (segment in segments) {
                ayahSegments.add(segment)
            }
        }
    }

    /**
     * Looks up the ayah's own row. For a first ayah it steps back over the header and bismillah
     * rows, so index 5 becomes 3. It does nothing if the row is missing or the user is scrolling.
     */
    fun scrollToAyah(ayah: Ayah, force: Boolean) {
        var index: Int? = null
        for (item in listItems.withIndex()) {
            if (item.value.ayah == ayah && item.value.type == PageItem.ItemKind.Ayah) {
                index = item.index
                break
            }
        }
        if (index == null || isUserScrolling || recyclerView == null) return
        when {
            ayah.numberInSurah == 1 && index >= 2 -> index -= 2
            ayah.numberInSurah == 1 && index >= 1 -> index -= 1
        }
        recyclerView.isVerticalScrollBarEnabled = false
        // The scrollbar is hidden for the jump. The delayed action runs 700 ms later.
        Handler().postDelayed(PageDelayedAction(this, 2), 700)

        // A forced scroll just brings the row into view. Otherwise the row is placed 20 px below
        // the top.
        if (force) {
            recyclerView.scrollToPosition(index)
            return
        }
        val rvLayoutManager = recyclerView?.layoutManager
        val linearLayoutManager = rvLayoutManager as? LinearLayoutManager
        linearLayoutManager?.scrollToPositionWithOffset(index, 20)
    }

    fun rebuildAyahLayouts() {
        // When touch exploration is on, a WebView rendering of the page is added on each rebuild.
        setupAccessibilityWebView()
        // Old overlays are detached before new ones are built for the current segments.
        for (layout in glyphLayouts) {
            (layout.parent as? ViewManager)?.removeView(layout)
        }
        glyphLayouts = ArrayList()
        for (segment in ayahSegments) {
            // The !! throws if a segment names an ayah unknown to AyahStore.
            val ayah = AyahStore.getAyah(segment.ayahId)!!
            val layout = ConstraintLayout(requireContext())
            layout.alpha = 0.4F
            layout.tag = ayah.numberInJuz
            layout.id = ViewGroup.generateViewId()
            layout.contentDescription = ayah.originalText + " - " + ayah.numberInSurah + " - "
            val description = SpannableString(layout.contentDescription)
            // The LocaleSpan marks only the Arabic part of the description, so the number after it
            // is read in the device language. Flag 18 is SPAN_INCLUSIVE_INCLUSIVE.
            description.setSpan(LocaleSpan(Locale("ar")), 0, ayah.originalText.length, 18)
            layout.contentDescription = description
            layout.setBackgroundResource(android.R.color.transparent)
            // Only the first overlay of an ayah is announced by accessibility services
            if (glyphLayouts.any { it.tag == layout.tag }) {
                layout.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            layout.isSoundEffectsEnabled = false
            layout.isSaveEnabled = false
            glyphContainerView.addView(layout)
            layout.setOnClickListener(GlyphClickListener(this, segment))
            layout.setOnLongClickListener(GlyphLongClickListener(this))
            glyphLayouts.add(layout)
        }
        // Each overlay is read before the first overlay of the ayah whose tag is one higher. The
        // last ayah gets no link.
        for (layout in glyphLayouts) {
            val next = glyphLayouts.firstOrNull { other ->
                val nextTag = ((layout.tag as? Int) ?: -1) + 1
                val tag = other.tag
                tag is Int && nextTag == tag
            }
            if (next != null) {
                layout.accessibilityTraversalBefore = next.id
            }
        }
        val width = pageSize.width
        val height = pageSize.height
        // Positions each overlay by percentages of the image. A segment spanning x 122 to 1099 in
        // a 1221-wide image starts at 0.1 of the width and is 0.8 wide, tracking the image at any
        // scale.
        for ((index, layout) in glyphLayouts.withIndex()) {
            val segment = ayahSegments[index]
            val left = segment.minX.toFloat()
            val leftPercent = left / width
            val top = segment.minY.toFloat()
            val topPercent = top / height
            val widthPercent = (segment.maxX.toFloat() - left) / width
            val heightPercent = (segment.maxY.toFloat() - top) / height
            val ayahIndex = (layout.tag as Int) - 1
            if (ayahIndex < page.ayahs.size) {
                val ayah = page.ayahs[ayahIndex]
                if (!favouriteAyahs.contains(ayah)) {
                    notedAyahs.contains(ayah)
                }
            }
            val verticalGuideline = createGuideline(requireContext(), 1)
            glyphContainerView.addView(verticalGuideline)
            verticalGuideline.setGuidelinePercent(leftPercent)
            val horizontalGuideline = createGuideline(requireContext(), 0)
            glyphContainerView.addView(horizontalGuideline)
            horizontalGuideline.setGuidelinePercent(topPercent)
            val params = layout.layoutParams as ConstraintLayout.LayoutParams
            params.leftToLeft = verticalGuideline.id
            params.topToTop = horizontalGuideline.id
            // A size of 0 is MATCH_CONSTRAINT, which is what lets the percentage sizes apply.
            params.width = 0
            params.height = 0
            params.matchConstraintPercentWidth = widthPercent
            params.matchConstraintPercentHeight = heightPercent
            layout.layoutParams = params
        }
        refreshHighlights()
    }

    // Renders the page as HTML when touch exploration is on, so screen readers can read it
    @SuppressLint("JavascriptInterface")
    fun setupAccessibilityWebView() {
        val ctx = context
        if (ctx != null && (ctx.getSystemService(Context.ACCESSIBILITY_SERVICE) as android.view.accessibility.AccessibilityManager).isTouchExplorationEnabled) {
            isAccessibilityWebMode = true
            val currentTranslation = SettingsManager.Translations.currentTranslation
            val appFlavor = LocaleFormatter.calendarMode
            val direction = if (appFlavor == 3) "ltr" else "rtl"
            val webView = WebView(requireContext())
            (recyclerView.parent as? ViewGroup)?.addView(webView)
            val params = webView.layoutParams as FrameLayout.LayoutParams
            params.width = -1
            params.height = -1
            params.bottomMargin = (recyclerView.layoutParams as FrameLayout.LayoutParams).bottomMargin
            params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40F, resources.displayMetrics).toInt()
            webView.layoutParams = params
            val touchStartX = Ref.FloatRef()
            val touchStartY = Ref.FloatRef()
            webView.setOnTouchListener(WebViewTouchListener(touchStartX, touchStartY, this))
            val css = readJavascriptAsset("style", "css")
            val jquery = readJavascriptAsset("jquery-3.5.1.min", "js")
            webView.settings.builtInZoomControls = false
            webView.settings.displayZoomControls = false
            webView.settings.javaScriptEnabled = true
            // Exposes this fragment as MyClient, so page script can reach clickedOnElement.
            webView.addJavascriptInterface(this, "MyClient")
            webView.webChromeClient = WebChromeClient()
            webView.setBackgroundColor(0)
            // For calendarMode 2 with the Clean mushaf, the translation paragraphs are left out.
            val isCleanMushaf = appFlavor == 2 && SettingsManager.Mushaf.current == TextStyle.Clean
            var body = ""
            // Each ayah becomes an Arabic paragraph with id a-N plus, when there is text, a
            // translation paragraph t-N. N is numberInJuz, the value clickedOnElement maps back to
            // an ayah.
            for (ayah in page.ayahs) {
                body += "<p class='ar' id='a-${ayah.numberInJuz}'>${ayah.originalText} (" +
                        getStringFormatted(R.string.LocaleNumber, ayah.numberInSurah) + ")</p>"
                val translationText = ayah.getTranslationText(currentTranslation)
                if (!translationText.isBlank() && !isCleanMushaf) {
                    body += "<p class='tr' id='t-${ayah.numberInJuz}'>$translationText</p>"
                }
            }
            // jQuery is inlined and binds a click on every paragraph to MyClient.clickedOnElement
            // with the paragraph's id.
            val html = "<script>" + jquery +
                    "</script> <style> * { -webkit-user-select: none; } body { font-family: 'FONTNAMEAR'; direction: rtl; } .ar { color: #006A0F; } .tr { direction: " +
                    direction + "; } " + css + "</style><body>" + body +
                    "</body><script>jQuery(\"p\").click(function(){ MyClient.clickedOnElement(this.id) } )</script>"
            val color = String.format("#%06X", requireContext().resolveThemeColor(R.attr.tafsir1) and 0xffffff)
            body.replace("\"#006A0F\"", color)
            webView.loadDataWithBaseURL("http://site/", html, "text/html", "UTF-8", "")
            this.webView = webView
        }
    }

    fun refreshHighlights() {
        // Passing only -1 excludes nothing that a positive tag or numberInJuz could match, so
        // every overlay and row gets its base colour.
        updateAyahBackgrounds(listOf(-1))
    }

    /**
     * Repaints base backgrounds, skipping excluded tags. A note outranks a favourite, favourites
     * outrank plain ayahs, and a plain overlay crossfades back to the neutral background over 500
     * ms. List rows get the matching colour attribute in scrollPosition; rows whose value changed
     * are notified, and the highlight index is cleared.
     */
    fun updateAyahBackgrounds(excludedIndexes: List<Int>) {
        val ctx = context ?: return
        for (layout in glyphLayouts) {
            // Overlays whose tag is not an Int are skipped.
            val index = layout.tag as? Int ?: continue
            if (!excludedIndexes.contains(index)) {
                val ayah = page.ayahs[index - 1]
                if (favouriteAyahs.contains(ayah)) {
                    layout.setBackgroundResource(R.drawable.background_favourited_ayah)
                    if (notedAyahs.contains(ayah)) {
                        layout.setBackgroundResource(R.drawable.background_noted_ayah)
                    }
                } else if (notedAyahs.contains(ayah)) {
                    layout.setBackgroundResource(R.drawable.background_noted_ayah)
                } else {
                    val drawables = arrayOfNulls<Drawable>(2)
                    drawables[0] = layout.background
                    // Outside Mushaf style both layers are the neutral background, so the
                    // transition shows no visible change.
                    if (pageStyle != PageViewStyle.Mushaf) {
                        drawables[0] = ContextCompat.getDrawable(ctx, R.drawable.background_ayah)
                    }
                    drawables[1] = ContextCompat.getDrawable(ctx, R.drawable.background_ayah)
                    val drawable = TransitionDrawable(drawables)
                    drawable.isCrossFadeEnabled = true
                    layout.setBackgroundDrawable(drawable)
                    drawable.reverseTransition(500)
                }
            }
            excludedIndexes.contains(index)
        }
        currentAyahIndex = 0
        val ayahItems = listItems.filter { it.type == PageItem.ItemKind.Ayah }
        for (item in ayahItems) {
            val oldColor = item.scrollPosition
            if (!excludedIndexes.contains(item.ayah?.numberInJuz)) {
                if (favouriteAyahs.contains(item.ayah)) {
                    item.scrollPosition = R.attr.colorFavouritedAyah
                    if (notedAyahs.contains(item.ayah)) {
                        item.scrollPosition = R.attr.colorNotedAyah
                    }
                } else if (notedAyahs.contains(item.ayah)) {
                    item.scrollPosition = R.attr.colorNotedAyah
                } else {
                    item.scrollPosition = android.R.color.transparent
                }
            }
            // Only rows whose colour attribute actually changed are queued for rebinding.
            if (item.scrollPosition != oldColor) {
                val position = listItems.indexOf(item)
                if (position != -1) {
                    changedPositions.add(position)
                }
            }
        }
        notifyChangedPositions()
        // Set just before the delayed action, which runs 1 s later.
        isRefreshPending = true
        Handler().postDelayed(PageDelayedAction(this, 4), 1000)
    }

    /**
     * Paints the overlays and list row of the ayah whose tag equals index and remembers it. If the
     * same ayah and type are already highlighted, the list is not scrolled. Pages zoomed or laid
     * out taller than the view may also be moved so the ayah shows.
     */
    fun highlightAyah(index: Int, highlightType: HighlightType, skipScroll: Boolean) {
        var skip = skipScroll
        if (currentAyahIndex == index && this.highlightType == highlightType) {
            skip = true
        }
        if (contentViewContainer == null) return
        var moved = false
        for (layout in glyphLayouts) {
            val tag = layout.tag as? Int
            if (tag != null && tag == index) {
                val controller = contentView.controller
                val size = Size(
                    (contentViewContainer.width * controller.state.zoom).toInt(),
                    (contentViewContainer.height * controller.state.zoom).toInt()
                )
                // The page moves only when the view shows less than 80% of the zoomed content, for
                // example a 1500 px view over 2000 px at 1×. Only the ayah's first overlay moves
                // it.
                if (contentView.height < size.height * 0.8 && !moved) {
                    val y = layout.y
                    size.height
                    layout.y
                    val zoom = controller.state.zoom
                    contentView.height
                    // At 1× or less the horizontal target is 0. When zoomed, it is the overlay's
                    // right edge, which suits right-to-left reading.
                    val x = if (controller.state.zoom <= 1.0) 0F else layout.x + layout.width
                    if (!scrollState) {
                        val point = PointF(x, y - 5)
                        val orientation = resources.configuration.orientation
                        val visibleLeft = Math.abs(controller.state.x) / controller.state.zoom
                        val visibleTop = Math.abs(controller.state.y) / controller.state.zoom
                        val visibleWidth = contentView.width / controller.state.zoom
                        val visibleHeight = contentView.height / controller.state.zoom
                        val rect = Rect(
                            visibleLeft.toInt(),
                            visibleTop.toInt(),
                            (visibleLeft + visibleWidth).toInt(),
                            (visibleTop + visibleHeight).toInt()
                        )
                        val location = IntArray(2)
                        layout.getLocationOnScreen(location)
                        val screenY = location[1].toFloat()
                        val contains = rect.contains(x.toInt(), screenY.toInt())
                        val offset = screenY - layout.y
                        // In portrait the page is translated only when the overlay's point is
                        // outside the computed visible area. In landscape it is moved only during
                        // playback, and the scroll view follows to the same point.
                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            if (!contains) {
                                val state = controller.state.copy()
                                state.translateTo(-point.x, -(point.y + offset))
                                controller.state.set(state)
                                controller.updateState()
                            }
                        } else if (highlightType == HighlightType.Play && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            val state = controller.state.copy()
                            state.translateTo(-point.x, -point.y)
                            controller.state.set(state)
                            controller.updateState()
                            contentViewScrollView.scrollTo(point.x.toInt(), point.y.toInt())
                        }
                        moved = true
                    }
                }
                val ayah = page.ayahs[tag - 1]
                val isFavourite = favouriteAyahs.contains(ayah)
                val isNoted = notedAyahs.contains(ayah)
                // Favourite and noted ayahs share the favourited highlight drawables. Playback and
                // plain highlight use different ones.
                val background = if (!isFavourite && !isNoted) {
                    if (highlightType == HighlightType.Play) R.drawable.background_played_ayah
                    else R.drawable.background_highlighted_ayah
                } else {
                    if (highlightType == HighlightType.Play) R.drawable.background_favourited_play_ayah
                    else R.drawable.background_favourited_highlighted_ayah
                }
                layout.setBackgroundResource(background)
                currentAyahIndex = index
                this.highlightType = highlightType
            }
        }
        // An index outside the page ends here, after any overlays were painted.
        val ayah = page.ayahs.getOrNull(index - 1) ?: return
        val item = listItems.firstOrNull { it.ayah == ayah && it.type == PageItem.ItemKind.Ayah }
        val isFavourite = favouriteAyahs.contains(ayah)
        val isNoted = notedAyahs.contains(ayah)
        if (item != null) {
            // The row takes the colour attribute matching the overlay choice above.
            item.scrollPosition = if (!isFavourite && !isNoted) {
                if (highlightType == HighlightType.Play) R.attr.colorPlayedAyah
                else R.attr.colorHighlightedAyah
            } else {
                if (highlightType == HighlightType.Play) R.attr.colorFavouritedPlayedAyah
                else R.attr.colorFavouritedHighlightedAyah
            }
        }
        val position = listItems.indexOf(item)
        if (item != null && position != -1) {
            changedPositions.add(position)
            currentAyahIndex = index
            this.highlightType = highlightType
        }
        notifyChangedPositions()
        // With skip unset, the list jumps straight to the ayah through a forced scroll.
        if (!skip) scrollToAyah(ayah, true)
    }
}
