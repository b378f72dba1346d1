package app.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.audio.BookmarkNotifications
import app.audio.LocaleFormatter
import app.audio.ResourceFunctions as ResourceUtils
import app.quran.Ayah
import app.quran.Hizb
import app.quran.Juz
import app.quran.Surah
import app.util.RecitationKeys
import net.cyteria.quran.App
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.JuzLoader
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.ThemeMode2
import net.cyteria.quran.thirdparty.SegmentedButton
import net.cyteria.quran.view.activity.DuaActivity
import net.cyteria.quran_persian.R
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible
import java.text.NumberFormat
import kotlin.jvm.internal.Ref.FloatRef as TouchState
import app.ui.JuzItem as JuzHeaderItem

private fun LocaleFormatter.isPersianLocale() = isPersianLocale

class SurahListFragment : Fragment() {
    lateinit var viewAdapterF: FlexibleAdapter<IFlexible<*>>
    lateinit var viewAdapterF2: FlexibleAdapter<IFlexible<*>>
    var needsRefresh = false

    // View cache for avoiding repeated findViewById() calls (expensive)
    val viewCache = mutableMapOf<Int, View>()

    // Juz headers with their surahs and hizbs, filtered by the current query
    var surahVerses = mutableListOf<List<Surah>>()
    var juzs = mutableListOf<Juz>()
    var hizbVerses = mutableListOf<List<Hizb>>()
    var hizbs = mutableListOf<Juz>()

    var surahItems: MutableList<Any> = mutableListOf()
    var hizbItems: MutableList<Any> = mutableListOf()

    // Header rows handed to the adapters
    var surahRows: List<IFlexible<*>> = emptyList()
    var hizbRows: List<IFlexible<*>> = emptyList()

    // Last applied queries
    var lastSurahQuery: String = ""
    var lastHizbQuery: String = ""

    companion object {
        // First ayah of the last selected row; cleared in onResume once the current ayah moved away from it.
        var selectedVerse: Ayah? = null

        // Search query, scroll positions and segment saved in onStop and restored in onActivityCreated
        var pendingQuery: String? = null
        var pendingSurahScroll: Parcelable? = null
        var pendingHizbScroll: Parcelable? = null

        /**
         * In the Persian locale this holds the mirrored index; see onStop.
         */
        var pendingSegmentIndex: Int? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Removes items already in the menu so only the items from menu_index show.
        menu.clear()
        inflater.inflate(R.menu.menu_index, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_surah_list, container, false)
    }

    val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BookmarkNotifications.bookmarkSurahAddNotification ||
                intent.action == BookmarkNotifications.bookmarkSurahDeleteNotification) {
                // Mark as needing refresh; the list is refreshed in onResume
                needsRefresh = true
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregister the receiver registered in onActivityCreated
        try {
            LocalBroadcastManager.getInstance(App.getAppContext())
                .unregisterReceiver(updateReceiver)
        } catch (e: Exception) {
            // Already unregistered or never registered
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clear view cache to avoid stale references
        viewCache.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.dua -> {
                val k = Intent(activity, DuaActivity::class.java)
                // With both flags, an existing DuaActivity on the task is reused and anything
                // above it is cleared, instead of stacking a new copy.
                k.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                k.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(k)
            }

            else -> {}
        }
        // Returns false even after starting DuaActivity, so the selection is not consumed here.
        return false
    }

    override fun onPause() {
        super.onPause()
        findCachedView<SearchView>(R.id.searchView)!!.clearFocus()

    }

    override fun onResume() {
        super.onResume()
        findCachedView<SearchView>(R.id.searchView)!!.clearFocus()
        // Only the surah list is refreshed, since the receiver reacts only to surah bookmark
        // changes.
        if (needsRefresh) {
            viewAdapterF.notifyDataSetChanged()
            needsRefresh = false
        }

        // Forget the selected ayah once the current ayah shares neither its surah nor its page
        if (selectedVerse?.surah != AyahStore.currentAyah?.surah &&
            selectedVerse?.page != AyahStore.currentAyah?.page) {
            selectedVerse = null
            return
        }
        // Likewise once it shares neither its hizb nor its page
        if (selectedVerse?.hizb != AyahStore.currentAyah?.hizb &&
            selectedVerse?.page != AyahStore.currentAyah?.page) {
            selectedVerse = null
        }
    }

    /**
     * Save scroll position and selection state by directly reading from UI view state.
     * Restored in onActivityCreated().
     */
    override fun onStop() {
        super.onStop()
        // Capture the selected segment index
        val selectedIndex = findCachedView<SegmentedButton>(R.id.segmented)!!.selectedIndex

        // In the Persian locale the segments are mirrored, so store the mirrored index
        val savedIndex = if (selectedIndex != null && app.audio.LocaleFormatter.isPersianLocale()) {
            // Mirroring is its own inverse, so the restore in onActivityCreated applies the same
            // formula. With 3 segments, index 0 is saved as 2 and restored as 0. This assumes the
            // child count is the same when restoring.
            findCachedView<SegmentedButton>(R.id.segmented)!!.children.count() - 1 - selectedIndex
        } else {
            selectedIndex
        }

        // A null selection leaves any earlier pending index in place instead of clearing it.
        if (savedIndex!=null)
            pendingSegmentIndex = savedIndex


        pendingQuery = findCachedView<SearchView>(R.id.searchView)!!.query.toString()

        // Save scroll positions directly from RecyclerView layout manager
        val surahLayout = findCachedView<RecyclerView>(R.id.recyclerView)!!.layoutManager as? LinearLayoutManager
        pendingSurahScroll = surahLayout?.onSaveInstanceState()

        val hizbLayout = findCachedView<RecyclerView>(R.id.recyclerView2)!!.layoutManager as? LinearLayoutManager
        pendingHizbScroll = hizbLayout?.onSaveInstanceState()
    }

    /**
     * Get cached view or find it if not in cache.
     * Caching avoids repeated findViewById() calls which are expensive.
     */
    fun <T : View> findCachedView(viewId: Int): T? {
        // The cast to T is unchecked, so a wrong T fails at the caller, not here. A view that is
        // not found is not cached, and the result is null when the fragment has no view.
        return (viewCache[viewId] as? T) ?: (view?.findViewById<T>(viewId)?.also {
            viewCache[viewId] = it
        })
    }

    // Loads every juz with its surahs and keeps only the surahs matching the query.
    fun filterSurahs(query: String) {
        // juzs and surahVerses are parallel lists: entry i of one belongs to entry i of the other.
        // buildSurahItems and the index lookup below rely on equal sizes.
        surahVerses  = mutableListOf()
        juzs = mutableListOf()

        // Without loaded juzs both lists stay empty and lastSurahQuery is left unchanged.
        val allJuzs = JuzLoader.juzs ?: return

        // Populate the initial full lists. Use empty list when no verses exist.
        allJuzs.forEach { juz ->
            juzs.add(juz)
            val v = juz.surahsLazy.value
            if (v != null) surahVerses.add(v) else surahVerses.add(emptyList())
        }
        // An empty query keeps the full lists and does not update lastSurahQuery.
        if (query.isEmpty()) return

        val filteredJuzs = mutableListOf<Juz>()
        val filteredVerses = mutableListOf<List<Surah>>()

        // Normalize the query once for each script
        val normalizedSearchTerm = textutil.TextNormalizer.normalizeForLanguage(query.toString())
        val normalizedArabic = textutil.TextNormalizer.normalizeArabic(query.toString())
        val normalizedPersian = textutil.TextNormalizer.normalizePersian(query.toString())
        val normalizedEnglish = textutil.TextNormalizer.normalizeEnglish(query.toString())

        // Remove apostrophes from query and normalizePersian for searching normalized searchTerms
        val queryWithoutApostrophesNormalized = textutil.TextNormalizer.normalizePersian(
            textutil.TextNormalizer.removeApostrophes(query.toString())
        )

        // A query that normalizes to nothing also leaves the full, unfiltered lists.
        if (normalizedSearchTerm.isEmpty()) return

        // A numeric query also matches by number
        val queryNumber = RecitationKeys.parseNumber(NumberFormat.getInstance(), normalizedSearchTerm)

        // Iterate over juzs and their verses, filtering them in a single pass per group.
        surahVerses.forEachIndexed { index, verseList ->
            // Match by name in each script, by surah, page or hizb number, or by search term
            val matchingVerses: MutableList<Surah> = verseList.filter { verse ->
                textutil.TextNormalizer.normalizeName(verse.name).contains(normalizedSearchTerm) ||
                        textutil.TextNormalizer.normalizePersian(verse.nameFA).contains(normalizedPersian) ||
                        textutil.TextNormalizer.normalizeEnglish(verse.nameEN).contains(normalizedEnglish) ||
                        textutil.TextNormalizer.normalizeArabic(verse.nameAR).contains(normalizedArabic) ||
                        (queryNumber != null && queryNumber == verse.number) ||
                        queryNumber == verse.ayahs.firstOrNull()?.page?.number ||
                        (queryNumber != null && queryNumber == verse.ayahs.firstOrNull()?.hizb?.hizbNumber) ||
                        // Search terms, for queries longer than two characters
                        (queryWithoutApostrophesNormalized.length > 2 && verse.keywords.any { searchTerm ->
                            searchTerm.contains(queryWithoutApostrophesNormalized)
                        })
            }.toMutableList()

            // If we have any matching verses for this juz, keep both the juz and its filtered verses.
            if (matchingVerses.isNotEmpty()) {
                // The index is valid for juzs because surahVerses was built in step with it above.
                filteredJuzs.add(juzs.get(index))
                filteredVerses.add(matchingVerses)
            }
        }

        // Only set once the query is non-empty and normalizes to something.
        lastSurahQuery = query.toString()
        juzs = filteredJuzs
        surahVerses = filteredVerses
    }

    fun filterHizbs(query: String) {
        hizbVerses  = mutableListOf()
        hizbs = mutableListOf()

        val allJuzs = JuzLoader.juzs ?: return

        // Juz headers with their hizbs
        allJuzs.forEach { juz ->
            hizbs.add(juz)
            val hv = juz.hizbsLazy.value
            if (hv != null) hizbVerses.add(hv) else hizbVerses.add(emptyList())
        }
        // An empty query keeps every juz with all its hizbs and does not update lastHizbQuery.
        if (query.isEmpty()) return

        val filteredJuzs = mutableListOf<Juz>()
        val filteredHizvs = mutableListOf<List<Hizb>>()

        // Normalize the query once for each script
        val normalizedSearchTerm = textutil.TextNormalizer.normalizeForLanguage(query.toString())
        val normalizedArabic = textutil.TextNormalizer.normalizeArabic(query.toString())
        val normalizedPersian = textutil.TextNormalizer.normalizePersian(query.toString())
        val normalizedEnglish = textutil.TextNormalizer.normalizeEnglish(query.toString())

        // Remove apostrophes from query and normalizePersian for searching normalized searchTerms
        val queryWithoutApostrophesNormalized = textutil.TextNormalizer.normalizePersian(
            textutil.TextNormalizer.removeApostrophes(query.toString())
        )

        if (normalizedSearchTerm.isEmpty()) return

        // A numeric query also matches by number
        val queryNumber = RecitationKeys.parseNumber(NumberFormat.getInstance(), normalizedSearchTerm)

        // Match by hizb number or by the name or search terms of the surah the hizb starts in.
        hizbVerses.forEachIndexed { index, verseList ->

            val matchingVerses = verseList.filter { verse ->
                val surah = verse.ayahs[0].surah!!
                val h = verse.hizbNumber

                // include by hizb number
                (queryNumber != null && queryNumber == h) ||
                        textutil.TextNormalizer.normalizeName(surah.name)
                    .contains(normalizedSearchTerm) ||
                        textutil.TextNormalizer.normalizePersian(surah.nameFA)
                    .contains(normalizedPersian) ||
                        textutil.TextNormalizer.normalizeEnglish(surah.nameEN)
                    .contains(normalizedEnglish) ||
                        textutil.TextNormalizer.normalizeArabic(surah.nameAR)
                    .contains(normalizedArabic) ||
                        (queryWithoutApostrophesNormalized.length > 2 && surah.keywords
                    .any { searchTerm ->
                        searchTerm.contains(queryWithoutApostrophesNormalized)
                    })

            }

            if (matchingVerses.isNotEmpty()) {
                filteredJuzs.add(hizbs[index])
                filteredHizvs.add(matchingVerses)
            }
        }

        // A numeric query always lists the juz with that number, inserted in juz order
        if (queryNumber != null && !filteredJuzs.any { it.number == queryNumber }) {
            hizbs.getOrNull(queryNumber - 1)?.let { juz ->
                val verses = juz.hizbsLazy.value ?: emptyList()


                // indexOfFirst gives -1 when no listed juz has a higher number, and then the juz
                // is appended.
                val insertIndex = filteredJuzs.indexOfFirst { it.number > juz.number }
                if (insertIndex >= 0) {
                    filteredJuzs.add(insertIndex, juz)
                    filteredHizvs.add(insertIndex, verses)
                } else {
                    filteredJuzs.add(juz)
                    filteredHizvs.add(verses)
                }
            }
        }

        lastHizbQuery = query.toString()
        hizbs = filteredJuzs
        hizbVerses = filteredHizvs
    }

    /**
     * Rebuild surahItems from surahVerses and juzs (called after filtering)
     */
    fun buildSurahItems() {
        // The click handlers read this list by item position, so its order (each juz followed by
        // its surahs) must match the rows the adapter shows.
        surahItems = mutableListOf()
        for (i in juzs.indices) {
            surahItems.add(juzs[i])
            surahItems.addAll(surahVerses[i])
        }
        // Header rows, each holding its surah rows
        val newRows = mutableListOf<IFlexible<*>>()
        juzs.forEachIndexed { n, j ->
            val header = JuzHeaderItem(j)
            // Each child row points back to its header row, and the header holds its children.
            val children = surahVerses[n].map { SurahSectionableItem(it).apply { setHeader(header) } }
            header.setSubItems(children)
            newRows.add(header)
        }
        surahRows = newRows
        // Hand the rows to the adapter without animation
        viewAdapterF.updateDataSet(newRows.toMutableList(), false)
    }

    /**
     * Rebuild hizbItems from hizbVerses and hizbs (called after filtering)
     */
    fun buildHizbItems() {
        // Same layout as surahItems: each juz followed by its hizbs, read by position in the hizb
        // click handler.
        hizbItems = mutableListOf()
        for (i in hizbs.indices) {
            hizbItems.add(hizbs[i])
            hizbItems.addAll(hizbVerses[i])
        }
        // Header rows, each holding its hizb rows
        val newRows = mutableListOf<IFlexible<*>>()
        hizbs.forEachIndexed { n, h ->
            val header = JuzHizbHeaderItem(h)
            val children = hizbVerses[n].map { HizbSectionableItem(it).apply { section = header } }
            header.setSubItems(children)
            newRows.add(header)
        }
        hizbRows = newRows
        // Hand the rows to the adapter without animation
        viewAdapterF2.updateDataSet(newRows.toMutableList(), false)
    }

    /**
     * Registers the bookmark receiver, sets up both lists, the segments and the search view,
     * and restores the state saved in onStop().
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The same receiver is registered for two filters.
        // LocalBroadcastManager.unregisterReceiver in onDestroy removes every registration of that
        // receiver at once.
        var lbm = LocalBroadcastManager.getInstance(App.getAppContext())
        // Register for changes to the bookmarks so the RecyclerView items can be updated
        lbm.registerReceiver(updateReceiver, IntentFilter(BookmarkNotifications.bookmarkSurahAddNotification))

        LocalBroadcastManager.getInstance(App.getAppContext())
            .registerReceiver(
                updateReceiver,
                IntentFilter(BookmarkNotifications.bookmarkSurahDeleteNotification)
            )

        // The adapters must exist before buildSurahItems and buildHizbItems run, because both hand
        // their rows to them.
        viewAdapterF = FlexibleAdapter(surahRows)
        if (!viewAdapterF.areHeadersShown()) {
            viewAdapterF.setDisplayHeadersAtStartUp(true)
        }
        viewAdapterF.setStickyHeaders(true)
        val llm = LinearLayoutManager(activity)

        findCachedView<RecyclerView>(R.id.recyclerView)!!.setHasFixedSize(true)
        findCachedView<RecyclerView>(R.id.recyclerView)!!.setLayoutManager(llm)
        findCachedView<RecyclerView>(R.id.recyclerView)!!.setAdapter(viewAdapterF)
        findCachedView<RecyclerView>(R.id.recyclerView)!!.addOnItemTouchListener(SearchHideTouchListener(TouchState(),this))

        findCachedView<RecyclerView>(R.id.recyclerView)!!.let { rv ->
            ItemClickBinder.setupItemClicks(rv, object : OnItemClickListener {
                override fun onItemClick2(itemIndex: Int, clickedView: View?) {
                    val resultIntent = Intent()
                    // Positions outside surahItems are ignored and the activity is not finished.
                    val item = surahItems.getOrNull(itemIndex) ?: return
                    when (item) {
                        is Surah -> {
                            // User selected a verse/surah item.
                            resultIntent.putExtra("net.cyteria.quran_persian.SurahId", item.id)
                            // Requires the surah to have at least one ayah; first() throws on an
                            // empty list.
                            selectedVerse = item.ayahs.first()
                        }
                        is Juz -> {
                            // User selected a header row (juz).
                            resultIntent.putExtra("net.cyteria.quran_persian.JuzId", item.id)
                        }
                    }

                    // The result intent carries exactly one id: SurahId, HizbId or JuzId,
                    // depending on the row type.
                    activity?.setResult(Activity.RESULT_OK, resultIntent)
                    activity?.finish()
                }

            })
        }

        // No item animator, so rebuilt rows appear without change animations.
        findCachedView<RecyclerView>(R.id.recyclerView)!!.itemAnimator = null

        RecitationKeys.setPaddingTop(
            findCachedView<RecyclerView>(R.id.recyclerView)!!
            , 0
        )

        // Setup hizb segment RecyclerView
        viewAdapterF2 = FlexibleAdapter(hizbRows)
        if (!viewAdapterF2.areHeadersShown()) {
            viewAdapterF2.setDisplayHeadersAtStartUp(true)
        }
        viewAdapterF2.setStickyHeaders(true)
        val llm2 = LinearLayoutManager(activity)

        findCachedView<RecyclerView>(R.id.recyclerView2)!!.setHasFixedSize(true)
        findCachedView<RecyclerView>(R.id.recyclerView2)!!.setLayoutManager(llm2)
        findCachedView<RecyclerView>(R.id.recyclerView2)!!.setAdapter(viewAdapterF2)
        findCachedView<RecyclerView>(R.id.recyclerView2)!!.addOnItemTouchListener(SearchHideTouchListener(TouchState(),this))

        findCachedView<RecyclerView>(R.id.recyclerView2)!!.let { rv ->
            ItemClickBinder.setupItemClicks(rv, object : OnItemClickListener {
                override fun onItemClick2(itemIndex: Int, clickedView: View?) {
                    val resultIntent = Intent()
                    when (val item = hizbItems.getOrNull(itemIndex) ?: return) {
                        is Hizb -> {
                            resultIntent.putExtra("net.cyteria.quran_persian.HizbId", item.id)
                            selectedVerse = item.ayahs.first()
                        }
                        is Juz -> resultIntent.putExtra("net.cyteria.quran_persian.JuzId", item.id)
                    }

                    activity?.setResult(Activity.RESULT_OK, resultIntent)
                    activity?.finish()
                }

            })
        }

        findCachedView<RecyclerView>(R.id.recyclerView2)!!.itemAnimator = null

        RecitationKeys.setPaddingTop(
            findCachedView<RecyclerView>(R.id.recyclerView2)!!
            , 0
        )

        // Setup SegmentedButton
        findCachedView<SegmentedButton>(R.id.segmented)!!.visibility = View.VISIBLE
        val s =findCachedView<SegmentedButton>(R.id.segmented)
        s!!.setSegmentFont(LocaleFormatter.Fonts.loadFontFromPath())
        findCachedView<SegmentedButton>(R.id.segmented)!!.setSegmentFontChecked(
            LocaleFormatter.Fonts.loadFontFromPath())
        findCachedView<SegmentedButton>(R.id.segmented)!!.setup(SurahSegmentInitializer(this))

        findCachedView<SearchView>(R.id.searchView)!!.setOnQueryTextListener(
            SearchQueryListener2(this)
        )

        // Set text color
        val tv: TextView =
            findCachedView<SearchView>(R.id.searchView)!!.findViewById(R.id.search_src_text)
        // White text in the night theme, black otherwise.
        tv.setTextColor(
            if (SettingsManager.Display.instance.theme == ThemeMode2.Night) Color.WHITE else Color.BLACK
        )

        // Set the search hint
        findCachedView<SearchView>(R.id.searchView)!!.setQueryHint(ResourceUtils.getStringFormatted(R.string.SurahList_SearchBar_Placeholder))

        tv.includeFontPadding = false
        tv.visibility = View.INVISIBLE

        findCachedView<SearchView>(R.id.searchView)!!.onActionViewExpanded()
        findCachedView<SearchView>(R.id.searchView)!!.clearFocus()

        tv.visibility = View.VISIBLE

        // Tint the search close button
        val searchCloseBtn: ImageView =
            findCachedView<SearchView>(R.id.searchView)!!.findViewById<View>(R.id.search_close_btn) as ImageView
        // MULTIPLY darkens the close icon with the dark gray color instead of replacing its
        // pixels.
        searchCloseBtn.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorDarkGray), PorterDuff.Mode.MULTIPLY)

        // Find the search icon view and set up a click listener for it.
        findCachedView<ImageView>(R.id.searchImageView)!!.setOnClickListener(
            FocusClickListener(this, tv)
        )

        // Load the unfiltered data
        filterSurahs("")
        filterHizbs("")

        // Build flattened lists with headers from the filtered collections
        buildSurahItems()
        buildHizbItems()

        setHasOptionsMenu(true)

        // Restore saved state
        if (pendingSegmentIndex != null) {
            // Mirror the index back for the Persian locale
            val targetIndex = if (app.audio.LocaleFormatter.isPersianLocale()) {
                // Undoes the mirroring applied in onStop.
                findCachedView<SegmentedButton>(R.id.segmented)!!.children.count() - 1 - pendingSegmentIndex!!
            } else {
                pendingSegmentIndex!!
            }
            findCachedView<SegmentedButton>(R.id.segmented)!!.selectSegment(targetIndex)
            pendingSegmentIndex = null
        }

        if (pendingQuery != null) {
            // Passing true also submits the restored query.
            findCachedView<SearchView>(R.id.searchView)!!.setQuery(pendingQuery, true)
            pendingQuery = null
        }

        // Restore scroll position using layout manager
        if (pendingSurahScroll != null) {
            (findCachedView<RecyclerView>(R.id.recyclerView)!!.layoutManager as? LinearLayoutManager)?.onRestoreInstanceState(pendingSurahScroll)
            pendingSurahScroll = null
        }

        if (pendingHizbScroll != null) {
            (findCachedView<RecyclerView>(R.id.recyclerView2)!!.layoutManager as? LinearLayoutManager)?.onRestoreInstanceState(pendingHizbScroll)
            pendingHizbScroll = null
        }

        // This input variation makes most keyboards show no suggestions or autocorrection.
        findCachedView<SearchView>(R.id.searchView)!!.setInputType(
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            )
    }
}
