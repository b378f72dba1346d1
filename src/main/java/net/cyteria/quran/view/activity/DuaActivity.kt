/*
 * Shows a dua's Arabic lines and their translations, read from text assets, in a RecyclerView,
 * plays the matching mp3 asset with ExoPlayer, and shares the text through a send intent. onCreate
 * picks the theme and duaIndex, then loadDuaText fills lines and translations, each with a leading
 * blank entry so equal indexes pair a line with its translation. The adapter receives both lists
 * and duaIndex and styles each row by its position. The play item builds a new player.
 * stopPlayback and resetPlayback clear the row selection and rebuild the options menu.
 */
package net.cyteria.quran.view.activity

import ui.recycler.BaseItemAdapter
import ui.recycler.RetryDelegate
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.quran.ui.BaseQuranActivity
import app.quran.ui.PlayerEventListener
import app.audio.DuaViewHolder
import app.audio.LocaleFormatter
import app.audio.LocaleFormatter.Fonts
import app.audio.ResourceFunctions as ResourceUtils
import app.audio.SpanUtils
import extensions.applyBackgroundColor
import java.io.IOException
import java.util.Timer
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.drm.DefaultDrmSessionManagerProvider
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import net.cyteria.quran.App
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.ThemeMode2 as ThemeMode
import net.cyteria.quran.thirdparty.SegmentedButton
import net.cyteria.quran_persian.R

class DuaActivity : BaseQuranActivity() {

    /**
     * Holds findViewById results by view id. Only found views are stored, so an id with no view is
     * looked up again on every call.
     */
    val viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Index 0 is always a blank placeholder added by loadDuaText, so the real text starts at index
     * 1.
     */
    var lines: MutableList<String> = mutableListOf()
    var translations: MutableList<String> = mutableListOf()

    /**
     * Only one player is held at a time. The play item releases the old one before building a new
     * one, and onDestroy releases it.
     */
    var player: ExoPlayer? = null
    var timer: Timer? = null
    /**
     * Read by onCreateOptionsMenu to choose the stop icon and set to false by resetPlayback.
     */
    var isPlaying: Boolean = false

    /**
     * Picks the assets txt/dua-N.txt, txt/dua-N-translation.txt and audio/dua-N.mp3, and the
     * timing table. The initial 1 is overwritten in onCreate.
     */
    var duaIndex = 1
    var timings: List<Double> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView, so the inflated views resolve
        // theme attributes such as colorDuaSelected from the chosen theme.
        if (SettingsManager.Display.theme == ThemeMode.Night) setTheme(R.style.AppTheme_Dark) else setTheme(R.style.AppTheme)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dua)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        title = ResourceUtils.getStringFormatted(R.string.DuaViewController_Title)

        // The default is 2, and it becomes 3 only when the current ayah is on page 604. A null
        // ayah or page counts as page 1, so onCreate never selects 1.
        duaIndex = 2

        val currentAyah = AyahStore.currentAyah
        if ((currentAyah?.page?.number ?: 1) == 604) duaIndex = 3

        // Must run before the adapter is built, because loadDuaText replaces the translations list
        // object, and the adapter keeps whichever object it is given.
        loadDuaText()

        (findCachedView(R.id.recyclerView) as RecyclerView).setHasFixedSize(true)

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        (findCachedView(R.id.recyclerView) as RecyclerView).layoutManager = layoutManager

        val adapter = DuaAdapter(translations, duaIndex)
        adapter.setItems(lines)

        (findCachedView(R.id.recyclerView) as RecyclerView).adapter = adapter
        (findCachedView(R.id.recyclerView) as RecyclerView).itemAnimator = null


    }


    /**
     * Binds a segmented header and dua rows. bindItem reads items and items2 at the same position,
     * so the blank entry at index 0 of both lists keeps them aligned.
     */
    inner class DuaAdapter(
        var items2: List<String>,
        var mode: Int
    ) :
        BaseItemAdapter<Any>(), RetryDelegate {

        /**
         * The row tinted with colorDuaSelected. A null value means no row is highlighted, and
         * resetPlayback sets it back to null.
         */
        var selectedPosition: Int? = null

        override fun getHeaderLayoutId(): Int {
            return R.layout.header_dua_segemnted
        }

        /**
         * Casts without checking, so any holder other than SegmentedHeaderHolder throws here. The
         * segment font for the checked state is the same as for the unchecked state.
         */
        override fun bindContent(item: Any, position: Int, viewHolder: RecyclerView.ViewHolder) {
            viewHolder as SegmentedHeaderHolder
            viewHolder.segmentedButton.setVisibility(View.VISIBLE)

            viewHolder.segmentedButton.setSegmentFont(Fonts.loadFontFromPath())
            viewHolder.segmentedButton.setSegmentFontChecked(Fonts.loadFontFromPath())

            viewHolder.segmentedButton.setup(DuaSegmentInitializer(this@DuaActivity, viewHolder))

        }

        /**
         * Must match the value tested in createViewHolder, which maps this type to
         * SegmentedHeaderHolder.
         */
        override fun getContentViewType(): Int {
            return 1110
        }

        override fun isContentType(viewType: Int): Boolean {
            return viewType == 0
        }

        /**
         * The JvmName keeps the JVM getter of this property from clashing with the inherited
         * getItems().
         */
        val items: List<Any>? @JvmName("getDuaItems") get() = getItems()

        override fun bindItem(item: Any, position: Int, viewHolder: RecyclerView.ViewHolder) {

            if (viewHolder !is DuaViewHolder) return

            // A non-String item leaves the holder unbound. The !! throws if getItems() returns
            // null.
            val text = items!!.get(position) as? String ?: return
            // Using getOrNull turns a missing translation into null, which hides the translation
            // view further down.
            val translation = this.items2.getOrNull(position)

            // True for positions 1, 3, 5 and so on. For position 0, Kotlin gives (0 - 1) % 2 = -1,
            // so the header slot counts as odd.
            val drawBackground = (position - 1) % 2 == 0

            // Rows styled with the bold face are position 1 and the last index. For example, with
            // 5 items that is positions 1 and 4, and mode 3 adds position 2.
            var drawTransliteration = position - 1 == 0 || position == this.items!!.lastIndex

            if (this.mode == 3 && position - 1 == 1) {
                drawTransliteration = true
            }

            val isSelected =
                (selectedPosition != null && position == selectedPosition)

            val view = viewHolder.backgroundView
            val backgroundColor = if (drawBackground)
                ResourceUtils.resolveThemeColor(viewHolder.itemView.context, R.attr.colorBackground)
            else
                ResourceUtils.resolveThemeColor(
                    viewHolder.itemView.context,
                    R.attr.cellBackgroundColorOdd
                )

            // The alternating colour is applied first, so the selection colour below overrides it
            // for the selected row.
            applyBackgroundColor(
                view,
                backgroundColor
            )

            if (isSelected) {
                viewHolder.backgroundView.setBackgroundColor(
                    ResourceUtils.resolveThemeColor(
                        viewHolder.backgroundView.context,
                        R.attr.colorDuaSelected
                    )
                )
            }

            // The plain translation is set here and is replaced by a styled copy in the bold
            // branch. A null translation clears the text.
            viewHolder.duaTranslationTextView.text = translation

            // Cleared because holders are recycled. Only the non-bold branch refills it.
            viewHolder.duaDiacriticTextView.text = ""

            if (drawTransliteration) {
                viewHolder.duaTextView.text = text

                // uthmanBoldSpan covers the whole text, and SpanUtils adds a 0.78 relative size.
                val duaTextSpan = SpannableString(text).apply {
                    setSpan(
                        LocaleFormatter.Fonts.uthmanBoldSpan,
                        0,
                        this.toString().length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    SpanUtils.applySpan(
                        this,
                        RelativeSizeSpan(0.78f),
                        0,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                viewHolder.duaTextView.text = duaTextSpan

                viewHolder.duaTranslationTextView.typeface = Fonts.loadRegularFont()

                // The translation is bold and coloured colorIconNoItem. It is scaled 0.80 when
                // calendarMode is 2 and 0.93 otherwise.
                if (translation != null) {
                    val spannable = SpannableString(translation).apply {
                        setSpan(Fonts.defaultBoldSpan, 0, this.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        setSpan(
                            ForegroundColorSpan(
                                ResourceUtils.resolveThemeColor(
                                    viewHolder.itemView.context,
                                    R.attr.colorIconNoItem
                                )
                            ),
                            0,
                            this.toString().length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        if (LocaleFormatter.calendarMode == 2)
                            setSpan(
                                RelativeSizeSpan(.80F),
                                0,
                                this.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        else
                            setSpan(
                                RelativeSizeSpan(.93F),
                                0,
                                this.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                    }
                    viewHolder.duaTranslationTextView.text = spannable
                }

            } else {

                // Rows that are not bold get uthmanNdSpan over the full text.
                val duaTextSpan = SpannableString(text).apply {
                    setSpan(
                        Fonts.uthmanNdSpan,
                        0,
                        this.toString().length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                viewHolder.duaTextView.text = duaTextSpan

                // The same spannable gets the diacritic span on top of the first one
                val duaDiacriticTextSpan = duaTextSpan.apply {
                    setSpan(
                        Fonts.uthmanDSpan,
                        0,
                        this.toString().length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                viewHolder.duaDiacriticTextView.text = duaDiacriticTextSpan

            }

            // Converts 10sp to pixels with the app's display metrics. For example, with a scaled
            // density of 2.0 this gives 20 px, and toInt truncates any fraction.
            val paddingTop = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 10F,
                App.appContext.resources.displayMetrics
            )

            viewHolder.duaTextView.setPadding(0, paddingTop.toInt(), 0, 0)

            // SpannableString copies the existing spans, and nested RelativeSizeSpans multiply. So
            // in mode 2 a bold row's translation ends up at 0.80 × 0.86 ≈ 0.69 of the base size.
            if (LocaleFormatter.calendarMode == 2) {
                val spannable = SpannableString(viewHolder.duaTranslationTextView.text).apply {
                    setSpan(RelativeSizeSpan(.86F), 0, this.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                viewHolder.duaTranslationTextView.text = spannable
            }

            viewHolder.duaTextView.gravity = Gravity.CENTER
            viewHolder.duaDiacriticTextView.gravity = Gravity.CENTER
            viewHolder.duaTranslationTextView.gravity = Gravity.CENTER

            viewHolder.duaTranslationTextView.visibility =
                if (translation == null) View.GONE else View.VISIBLE
            // This runs for every row, so it also covers rows that skip the bold branch.
            viewHolder.duaTranslationTextView.typeface = Fonts.loadRegularFont()

            // With items2 of size 5, positions 1 to 4 show the divider. Position 0, and any
            // position equal to the size, hide it.
            viewHolder.divider.visibility =
                if (position > 0 && position != this.items2.size) View.VISIBLE else View.GONE

        }

        override fun createItemViewHolder(
            inflater: LayoutInflater,
            viewType: Int,
            parent: ViewGroup
        ) = DuaViewHolder(inflater.inflate(R.layout.dua_list_item, parent, false))

        /**
         * Retry rows are turned off: isRetryType is always false and there is no retry view type.
         */
        override fun bindRetry(item: Any, position: Int, viewHolder: RecyclerView.ViewHolder) {}
        override fun isRetryType(viewType: Int): Boolean {
            return false
        }

        override fun getRetryViewType(): Int? {
            return null
        }

        /**
         * Any view type other than 1110 goes to RetryDelegate's own implementation. The
         * super<RetryDelegate> qualifier picks that supertype explicitly.
         */
        override fun createViewHolder(inflater: LayoutInflater, viewType: Int, parent: ViewGroup): RecyclerView.ViewHolder? {
            if (viewType == 1110) {
                val view = inflater.inflate(R.layout.header_dua_segemnted, parent, false)
                return SegmentedHeaderHolder(view)
            }
            return super<RetryDelegate>.createViewHolder(inflater, viewType, parent)

        }
    }

    inner class SegmentedHeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Declared non-null, so a layout without R.id.segmented fails when the holder is built.
         */
        var segmentedButton: SegmentedButton = itemView.findViewById(R.id.segmented)

        init {
            SettingsManager.Translations.currentTranslation
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_dua, menu)

        // Item index 1 gets the stop icon. invalidateOptionsMenu in resetPlayback rebuilds the
        // menu so the icon is recomputed.
        if (isPlaying) menu?.getItem(1)?.icon = ContextCompat.getDrawable(this, R.drawable.ic_stop)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()

        // stopPlayback only acts on a playing player. release runs whether or not the player was
        // playing.
        stopPlayback()
        player?.release()
        player = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when {

            // Navigates back and then yields true to mark the item as handled.
            item.itemId == android.R.id.home ->
                onBackPressed().let { true }

            item.itemId == R.id.play -> {
                // A press while the player is playing stops playback. Otherwise a new player is built
                // for duaIndex.
                if (player?.isPlaying == true) {
                    stopPlayback()
                } else {
                    // stop() and release() are called on any existing player and the reference is cleared,
                    // so only one instance is held at a time.
                    if (player != null) {
                        player?.stop()
                        player?.release()
                        player = null
                    }

                    // Built on the main looper, so player callbacks, including those to
                    // PlayerEventListener, arrive on the UI thread.
                    player = ExoPlayer.Builder(App.appContext).apply {
                        setLooper(Looper.getMainLooper())
                    }.build()

                    try {
                        val dataSourceFactory = DefaultDataSource.Factory(App.appContext)
                        val source: Uri = Uri.parse("asset:///audio/dua-$duaIndex.mp3")
                        val extractorsFactory = DefaultExtractorsFactory().apply { setMp3ExtractorFlags(4) }
                        val mediaItem = MediaItem.fromUri(source)
                        // One DRM session manager is created for this item, and the provider
                        // lambda returns it for every request.
                        val drmSessionManager = DefaultDrmSessionManagerProvider().get(mediaItem)
                        val audioSource =
                            ProgressiveMediaSource.Factory(
                                dataSourceFactory,
                                extractorsFactory
                            ).setDrmSessionManagerProvider { drmSessionManager }
                                .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy())
                                .setContinueLoadingCheckIntervalBytes(1024 * 1024)
                                .createMediaSource(mediaItem)

                        player?.setMediaSource(audioSource)
                        player?.prepare()
                        // With playWhenReady set after prepare, playback starts as soon as enough
                        // audio is buffered.
                        player?.setPlayWhenReady(true)

                        timer?.cancel()

                        // A fresh listener is attached to each new player, since the previous
                        // player was released.
                        player?.addListener(PlayerEventListener(this))
                    } catch (exception: IOException) {
                    }
                }


                true
            }

            // Each line is followed by its translation, separated by blank lines, and a missing
            // translation is skipped. Because index 0 is blank in both lists, the text begins with
            // four newlines.
            item.itemId == R.id.share -> {
                var str: Spanned = SpannableString("")
                lines.forEachIndexed { index, ayahArabic ->
                    str = TextUtils.concat(str, SpannableString("$ayahArabic\n\n")) as Spanned

                    translations.getOrNull(index)?.let {
                        str = TextUtils.concat(str, SpannableString("$it\n\n")) as Spanned
                    }
                }

                val intent = Intent(android.content.Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(android.content.Intent.EXTRA_TEXT, str.toString())
                    putExtra(android.content.Intent.EXTRA_SUBJECT, title)
                }

                // Wraps the send intent in a chooser with an empty title.
                startActivity(
                    Intent.createChooser(
                        intent,
                        ""
                    )
                )

                true
            }

            else ->
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)

        }
    }

    /**
     * Looks the view up through the AppCompat delegate and caches only hits. A null result makes
     * casts like the ones in onCreate throw.
     */
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = delegate.findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    /**
     * Reads assets/txt/name.extension as UTF-8; for example, ("dua-2", "txt") opens txt/dua-2.txt.
     * Any exception yields null.
     */
    fun readAssetText(name: String, extension: String): String? {
        return try {
            val stream = application.assets.open("txt/$name.$extension")
            val bytes = stream.readBytes()
            val text = String(bytes, Charsets.UTF_8)
            stream.close()
            text
        } catch (exception: Exception) {
            null
        }
    }

    /**
     * If the text asset is missing, the function returns before anything changes. If only the
     * translation is missing, lines are set and translations keep their previous value.
     */
    fun loadDuaText() {
        var text = readAssetText("dua-$duaIndex", "txt") ?: return
        // Splits on CRLF, LF or CR and drops empty lines before trimming, so a whitespace-only
        // line survives as "". A file with no non-empty line makes lines[0] throw.
        var items = text.split("\\r\\n|\\n|\\r".toRegex()).filter { it.isNotEmpty() }.map {
            it.trim()
        }
        this.lines = items.toMutableList()
        // Turns # in the first line into line breaks.
        this.lines[0] = this.lines[0].replace("#", "\n")

        // Prepends a blank entry so index 0 lines up with the adapter's first position.
        this.lines = (listOf("") + this.lines.toMutableList()).toMutableList()

        // Known indexes are 1 to 3, and any other index gets an empty list.
        this.timings = when (duaIndex) {
            1 -> listOf(0.0, 1.071, 30.895, 47.722, 76.871, 93.694, 117.116, 148.738, 173.579)
            2 -> listOf(0.0, 0.206, 52.366, 102.289, 166.685, 204.365, 242.556)
            3 -> listOf(0.0, 0.270, 0.563, 26.762, 46.925, 70.770)
            else -> listOf()
        }

        text = readAssetText("dua-$duaIndex-translation", "txt") ?: return
        items = text.split("\\r\\n|\\n|\\r".toRegex()).filter { it.isNotEmpty() }.map {
            it.trim()
        }
        this.translations = items.toMutableList()
        this.translations[0] = this.translations[0].replace("#", "\n")

        // Gets the same leading blank as lines, so equal indexes stay paired.
        this.translations = (listOf("") + this.translations.toMutableList()).toMutableList()
    }

    /**
     * Cancels the timer and clears the selection. It then redraws every row, marks playback as
     * stopped and rebuilds the menu so the play icon returns.
     */
    fun resetPlayback() {
        timer?.cancel()
        timer = null

        (findCachedView(R.id.recyclerView) as RecyclerView).let { rv ->
            if (rv.adapter is DuaAdapter) (rv.adapter as DuaAdapter).selectedPosition = null
            (rv.adapter as? DuaAdapter)?.notifyDataSetChanged()
        }

        isPlaying = false

        invalidateOptionsMenu()
    }

    /**
     * Reset only happens while the player is playing, so the selection and menu state are kept
     * otherwise.
     */
    fun stopPlayback() {
        if (player?.isPlaying == true) {
            // The player is stopped but kept, so the next play press or onDestroy releases it.
            player?.stop()

            resetPlayback()
        }
    }

}
