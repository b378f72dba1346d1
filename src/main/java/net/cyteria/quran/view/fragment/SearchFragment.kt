/*
 * Runs search for one of three modes (Quran, Translation, Tafsir) and shows the results in a
 * RecyclerView with section titles. Typing in the menu's SearchView calls scheduleSearch, which
 * cancels the pending Future and waits, then calls runSearch under the fragment's lock and finally
 * refreshList on the UI thread. runSearch normalizes the query, fills resultGroups or
 * tafsirResults and rebuilds the flat listItems. refreshList passes listItems to viewAdapter, and
 * updateStatusView switches between the list and the no-result view. Scroll positions are kept per
 * mode in a companion map shared by all instances: onPause saves them and the next scheduled
 * search from the menu restores them.
 */
package net.cyteria.quran.view.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.doAsync
import app.model.SearchItem
import decoration.SpacingDecoration
import extensions.parseIntOrNull
import extensions.setupRecyclerView
import java.text.NumberFormat
import java.util.concurrent.Future
import app.quran.Ayah
import app.quran.Hizb
import app.quran.Juz
import app.quran.Page
import app.quran.Ayah2 as QuranElement
import app.quran.Surah
import net.cyteria.quran.other.SearchResultViewHolder
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.HizbLoader
import net.cyteria.quran.store.JuzLoader
import net.cyteria.quran.store.PageStore
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.SurahLoader
import net.cyteria.quran.store.TafsirDatabase
import net.cyteria.quran.thirdparty.SegmentedButton
import net.cyteria.quran.view.activity.SearchActivity
import net.cyteria.quran.view.activity.TafsirActivity
import net.cyteria.quran_persian.R
import textutil.ArabicChars
import textutil.TextNormalizer
import app.ui.IndexedTitle
import app.ui.ItemClickBinder
import app.ui.NoOpTouchListener
import app.ui.OnItemClickListener
import app.ui.SearchFocusTouchListener
import app.ui.SearchResultAdapter
import app.ui.SearchResultsTask
import kotlin.jvm.internal.Ref
import app.ui.SegmentedButtonBinder
import app.audio.LocaleFormatter.Fonts
import utils.PerformanceLog
import app.audio.ResourceFunctions as ResourceUtils

/**
 * the search view.
 * there are 3 search modes
 * search in quran - search in translation - search in tafsirs
 * within this class we represent one mode
 */

class SearchFragment : Fragment()
{
    /**
     * Parcels itself by writing the constant name, and CREATOR reads it back with valueOf. The
     * constructor's int is not a property, so it is neither stored nor parceled, and renaming a
     * constant changes which parceled names can be read back.
     */
    enum class SearchMode(value: Int) : Parcelable {
        Quran(1),
        Translation(2),
        Tafsir(3);

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, i: Int) {
            out.writeString(name)
        }

        companion object {

            @JvmField
            val CREATOR = object : Parcelable.Creator<SearchMode> {
                override fun createFromParcel(parcel: Parcel) = SearchMode.valueOf(parcel.readString()!!)
                override fun newArray(size: Int) = arrayOfNulls<SearchMode>(size)
            }
        }
    }

    companion object
    {

        // Stores the mode under "param1"; onCreate reads the same key and falls back to
        // Translation when it is missing.
        fun newInstance(mode: SearchMode): SearchFragment {
            val fragment = SearchFragment()
            val args = Bundle()
            args.putParcelable("param1", mode)
            fragment.arguments = args
            return fragment
        }

        /** remember the scroll state for each tab */
        val scrollStates = HashMap<SearchMode, Parcelable?>()
    }


    /**
     * Each inner list is one titled section: ayahs for a surah:ayah query, or the pages, surahs,
     * juzs and hizbs whose number equals a numeric query. runSearch builds titles from it and
     * updateStatusView tests it for emptiness.
     */
    var resultGroups: List<List<QuranElement>> = ArrayList()
    private var tafsirResults: List<SearchItem> = emptyList()
    /**
     * Filled lazily by findCachedViewById and cleared in onDestroyView, so views from a destroyed
     * hierarchy are never returned.
     */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()
    /**
     * Flat adapter list: for each group an IndexedTitle followed by its elements, then every
     * tafsir SearchItem. openResult indexes it with the clicked adapter position, so it must stay
     * identical to what setItems received.
     */
    private var listItems: List<Any> = ArrayList()


    var searchView: SearchView? = null
    /**
     * Holds the last normalized query, not the raw text. onCreateOptionsMenu compares it with the
     * SearchView text, and runSearch uses it to decide whether the previous matches can be the
     * search pool.
     */
    var query: String = ""
    private lateinit var viewAdapter: SearchResultAdapter
    /**
     * Used by runSearch as the search pool when the new normalized query contains the previous
     * one.
     */
    var ayahResults: List<Ayah> = ArrayList()

    var mode: SearchMode = SearchMode.Translation
    var resultCount = 0

    /**
     * The pending background search; every new schedule or submit cancels it first, so only the
     * latest query completes.
     */
    var searchTask: Future<Unit>? = null

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)



        arguments?.let {
            mode = it.getParcelable<SearchMode>("param1") ?: SearchMode.Translation
        }
    }


    /**
     * Because query stores the normalized form, any SearchView text that normalization changes
     * also counts as dirty and triggers a search. After that search finishes, the saved scroll
     * state for this mode is restored once and then removed, so later refreshes scroll to the top
     * again.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val searchItem = menu.findItem(R.id.action_search)
        val menuSearchView = searchItem.actionView as? SearchView
        searchView = menuSearchView
        // When there is no SearchView, the safe call yields null and toString turns it into the
        // text "null", which also differs from query.
        val dirtySearch = menuSearchView?.query.toString() != query
        if (dirtySearch) {
            scheduleSearch(
                afterScheduleTask = {
                    if (mode == SearchMode.Tafsir) {
                        // For Tafsir, the remembered selected row is cleared before the restored
                        // list is shown.
                        SearchActivity.savedPageIndex = null
                    }
                    val scrollState = scrollStates[mode]
                    if (scrollState != null) {
                        val rc = findRecyclerView()
                        val lm: LinearLayoutManager? =
                            rc?.layoutManager as? LinearLayoutManager
                        lm?.onRestoreInstanceState(scrollState)
                        scrollStates.remove(mode)
                    }
                }
            )
        }
        if (menuSearchView?.query.isNullOrEmpty() && menuSearchView != null) {
            menuSearchView.requestFocus()
        }


        // The listener is replaced each time the menu is created, so only the current SearchView
        // drives searches.
        menuSearchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(p0: String?): Boolean {
                // Lengths 1 to 4 wait 800 ms before searching, while an empty query or 5 or more
                // characters search at once. For example, "ab" waits 800 ms and "abcde" waits 0
                // ms, and each keystroke cancels the previous wait.
                SearchActivity.savedPageIndex = null
                // A new query starts its results at the top.
                scrollStates.remove(mode)
                // short queries are searched with a delay while typing
                scheduleSearch(if ((p0?.length ?: 0) in 1..4) 800L else 0L)
                return true
            }

            // Runs the search on the UI thread. runSearch is @Synchronized on the same monitor as
            // the background block, so it waits for a background search that is already running.
            override fun onQueryTextSubmit(p0: String?): Boolean {
                menuSearchView.clearFocus()
                searchTask?.cancel(true)
                runSearch()
                refreshList()
                return true
            }
        })


    }

    /**
     * cancel(true) interrupts the previous task's thread. If it is still sleeping, Thread.sleep
     * throws InterruptedException and the task ends. If the interrupt lands while it waits for the
     * lock, the check inside the lock stops it before runSearch.
     */
    fun scheduleSearch(
        beforeDelayMS: Long = 0,
        afterScheduleTask: (() -> Unit)? = null
    ) {
        searchTask?.cancel(true)
        searchTask = doAsync {
            Thread.sleep(beforeDelayMS)
            // Same monitor as the @Synchronized runSearch, so only one search writes the shared
            // result fields at a time.
            synchronized(this@SearchFragment) {
                // A newer search has replaced this one.
                if (Thread.currentThread().isInterrupted) return@doAsync
                runSearch()
            }
            // When the fragment is detached, activity is null and the UI update and callback are
            // skipped; both touch views, so they must run on the main thread.
            activity?.runOnUiThread {
                refreshList()
                afterScheduleTask?.invoke()
            }
        }
    }

    /**
     * Called from the background task and from submit on the UI thread. It reads the SearchView
     * text, normalizes it through an ordered replacement list, picks a lookup by mode and query
     * shape, and rebuilds listItems. It also sets viewAdapter fields, so viewAdapter must already
     * be assigned.
     */
    @Synchronized
    fun runSearch() {
        val rawQuery = searchView?.query?.toString()
        var trimmedQuery: String
        var normalizedQuery: String
        if (rawQuery != null) {
            // trimmedQuery is used for number parsing and passed to SearchResultsTask.
            // normalizedQuery, by contrast, starts from the untrimmed raw text.
            trimmedQuery = rawQuery.trim().replace("\u0640", "")
            // These pairs map marks to nothing. They are applied near the start and again in
            // reverse at the end. The final pass removes marks put back by the later pairs whose
            // two-character target ends in one of these characters.
            val diacritics = listOf(
                "\u064e" to "", "\u0650" to "",
                "\u064f" to "", "\u064b" to "", "\u064d" to "",
                "\u064c" to "", "\u0651" to "", "\u0652" to "",
                "\u0670" to "", "\u06df" to "", "\u0653" to "",
                "\u06e5" to "", "\u0654" to "", "\u06e2" to "",
                "\u06e6" to ""
            )
            // Pairs are applied in list order, each String.replace working on the previous result,
            // so a pair only sees the text left by the pairs before it. Reordering them changes
            // the normalized query.
            val replacements = ArrayList<Pair<String, String>>()
            replacements.add("\u200d" to "")
            replacements.addAll(diacritics)
            // This character is swapped for the placeholder "#!" and swapped back further down, so
            // the pairs in between see the placeholder instead of it.
            replacements.add("\u0626" to "#!")
            replacements.add("\u0624" to "\u0648")
            replacements.add("\u0623" to "\u0627")
            replacements.add("\u0625" to "\u0627")
            replacements.add("\u0623\u064e" to "\u0627\u064e")
            replacements.add("\u0625\u064e" to "\u0627\u064e")
            replacements.add("\u0623\u0650" to "\u0627\u0650")
            replacements.add("\u0625\u0650" to "\u0627\u0650")
            replacements.add("\u0623\u064f" to "\u0627\u064f")
            replacements.add("\u0625\u064f" to "\u0627\u064f")
            replacements.add("\u0629" to "\u0647")
            replacements.add("\u200f" to "")
            replacements.add("\u0671" to "\u0627")
            replacements.add("#!" to "\u0626")
            replacements.add("\u0640" to "")
            // Translation mode turns the joiner character into a space and maps some letters to
            // one set of forms. The other modes delete it, drop another listed character, and map
            // letters the opposite way.
            if (mode == SearchMode.Translation) {
                replacements.add("\u200c" to " ")
                replacements.add("\u0649" to "\u06cc")
                replacements.add("\u064a" to "\u06cc")
                replacements.add("\u0643" to "\u06a9")
                replacements.add("\u200c" to " ")
            } else {
                replacements.add("\u200c" to "")
                replacements.add("\u060c" to "")
                replacements.add("\u0622" to "\u0627")
                replacements.add("\u0649" to "\u064a")
                replacements.add("\u06cc" to "\u064a")
                replacements.add("\u06a9" to "\u0643")
            }
            replacements.addAll(diacritics.reversed())
            normalizedQuery = rawQuery
            for ((from, to) in replacements) {
                normalizedQuery = normalizedQuery.replace(from, to)
            }
        } else {
            normalizedQuery = ""
            trimmedQuery = ""
        }
        // Tafsir drops all trailing whitespace. The other modes collapse two or more trailing
        // spaces into one, e.g. "word   " becomes "word ", and leave a single trailing space as it
        // is.
        if (mode == SearchMode.Tafsir) {
            normalizedQuery = normalizedQuery.trimEnd()
            trimmedQuery = trimmedQuery.trimEnd()
        } else if (normalizedQuery.endsWith("  ")) {
            normalizedQuery = normalizedQuery.trimEnd() + " "
            trimmedQuery = trimmedQuery.trimEnd() + " "
        }
        PerformanceLog.begin("reload")
        // a refined query only needs to look at the previous matches
        var ayahPool: List<Ayah> = AyahStore.ayahs
        if (normalizedQuery.contains(query) && query.isNotEmpty()) {
            ayahPool = ayahResults
        }
        val groups = ArrayList<List<QuranElement>>()
        val translation = SettingsManager.Translations.currentTranslation
        // The regex splits at every digit/non-digit boundary. "baqarah255" gives ["baqarah",
        // "255"]; one piece parses, so it becomes "baqarah 255". "2:255" gives two numeric pieces
        // and stays unchanged.
        var numberQuery = trimmedQuery.trim()
        var matchCount = 0
        if (mode == SearchMode.Quran || mode == SearchMode.Translation) {
            // separate a number that is glued to a word
            val numbers = numberQuery.split(Regex("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)")).mapNotNull {
                if (it.isNotEmpty() && NumberFormat.getInstance().parseIntOrNull(it) != null) it else null
            }
            if (numbers.size == 1) {
                numberQuery = numberQuery.replace(numbers[0], " " + numbers[0]).trim()
            }
        }
        // With an empty query, the groups are emptied and the count is zero.
        if (normalizedQuery.isEmpty()) {
            resultGroups = groups
            resultCount = matchCount
        } else {
            // text search over the ayah pool, after the surahs whose names match
            fun searchText() = SearchResultsTask(
                this, normalizedQuery, groups, Ref.ObjectRef<List<Ayah>>().also { it.element = ayahPool },
                Ref.IntRef(), trimmedQuery, translation
            ).invoke()

            when (mode) {
                SearchMode.Quran, SearchMode.Translation -> {
                    // The first separator found in this order wins: "2:255" uses ':', while "al
                    // baqarah 255" has no ':', '-', '.' or '/' and uses ' '.
                    val separator = listOf(':', '-', '.', '/', ' ').firstOrNull { numberQuery.contains(it) }
                    if (separator != null) {
                        // surah and ayah, e.g. "2:255"
                        val parts = numberQuery.split(separator).filter { it.isNotEmpty() }.toMutableList()
                        // With three space-separated parts, the two non-numeric words are joined
                        // into one name. "al baqarah 255" becomes ["al baqarah", "255"], and "255
                        // al baqarah" becomes ["255", "al baqarah"].
                        if (separator == ' ' && parts.size == 3) {
                            if (NumberFormat.getInstance().parseIntOrNull(parts[2].trim()) != null) {
                                parts[0] = parts[0] + " " + parts[1]
                                parts.removeAt(1)
                            } else if (NumberFormat.getInstance().parseIntOrNull(parts[0].trim()) != null) {
                                parts[1] = parts[1] + " " + parts[2]
                                parts.removeAt(2)
                            }
                        }
                        // Anything other than exactly two parts, e.g. "1:2:3", falls back to text
                        // search.
                        if (parts.size != 2) {
                            searchText()
                        } else {
                            // Puts the ayah number second: ["255", "baqarah"] becomes ["baqarah",
                            // "255"]. When both parts are numeric, the order stays surah first.
                            if (NumberFormat.getInstance().parseIntOrNull(parts[1].trim()) == null &&
                                NumberFormat.getInstance().parseIntOrNull(parts[0].trim()) != null
                            ) {
                                val first = parts[0]
                                parts[0] = parts[1]
                                parts[1] = first
                            }
                            val ayahNumber = NumberFormat.getInstance().parseIntOrNull(parts[1])
                            if (ayahNumber == null) {
                                searchText()
                            } else {
                                // "2:255" resolves to surah number 2 and its ayah index 254. A
                                // name or unknown number is matched against several normalized
                                // name fields and keywords, and may return several surahs.
                                // Keywords are only tried when the vowel-stripped form is longer
                                // than 2 characters.
                                val foundSurahs = ArrayList<Surah>()
                                var surahs: List<Surah> = foundSurahs
                                val surahNumber = NumberFormat.getInstance().parseIntOrNull(parts[0])
                                val surah = surahNumber?.let { number ->
                                    SurahLoader.surahs?.firstOrNull { it.number == number }
                                }
                                if (surah != null) {
                                    foundSurahs.add(surah)
                                } else {
                                    val name = parts[0].trim()
                                    val simpleName = TextNormalizer.normalize(name)
                                    val arabicName = TextNormalizer.normalizeArabic(name)
                                    val latinName = TextNormalizer.normalizeLatin(name)
                                    val translatedName = TextNormalizer.normalizeTranslated(name)
                                    val alternativeName =
                                        TextNormalizer.normalizeLatin(TextNormalizer.removeVowels(name))
                                    surahs = SurahLoader.surahs!!.filter {
                                        TextNormalizer.normalize(it.name).contains(simpleName) ||
                                            TextNormalizer.normalizeLatin(it.nameEN).contains(latinName) ||
                                            TextNormalizer.normalizeTranslated(it.nameFA)
                                                .contains(translatedName) ||
                                            TextNormalizer.normalizeArabic(it.nameAR).contains(arabicName) ||
                                            (alternativeName.length > 2 &&
                                                it.keywords.any { alias -> alias.contains(alternativeName) })
                                    }.toMutableList()
                                }
                                // getOrNull skips surahs with fewer ayahs, and an ayah number of 0
                                // or less yields nothing, which leads to a text search.
                                val ayahs = surahs.mapNotNull { it.ayahs.getOrNull(ayahNumber - 1) }
                                if (ayahs.isEmpty()) {
                                    searchText()
                                } else {
                                    groups.add(ayahs)
                                    resultGroups = groups
                                    resultCount = matchCount
                                }
                            }
                        }
                    } else {
                        // A plain number collects every page, surah, juz and hizb with that
                        // number. Each non-empty list becomes its own section, in the order pages,
                        // surahs, juzs, hizbs. The !! calls throw if any of these lists is not
                        // loaded.
                        val number = NumberFormat.getInstance().parseIntOrNull(numberQuery)
                        if (number == null) {
                            searchText()
                        } else {
                            val pages = PageStore.pages!!.filter { it.number == number }
                            val surahs = SurahLoader.surahs!!.filter { it.number == number }
                            val juzs = JuzLoader.juzs!!.filter { it.number == number }
                            val hizbs = HizbLoader.hizbs!!.filter { it.hizbNumber == number }
                            if (pages.isNotEmpty()) {
                                groups.add(pages)
                            }
                            if (surahs.isNotEmpty()) {
                                groups.add(surahs)
                            }
                            if (juzs.isNotEmpty()) {
                                groups.add(juzs)
                            }
                            if (hizbs.isNotEmpty()) {
                                groups.add(hizbs)
                            }
                        }
                        resultGroups = groups
                        resultCount = matchCount
                    }
                }
                // Searches the current tafsir database. If nothing is found and the query is
                // longer than 200 characters, it retries with the first 200. Groups are emptied,
                // so only tafsir items get listed.
                SearchMode.Tafsir -> {
                    var tafsirs = TafsirDatabase.searchTafsir(normalizedQuery, SettingsManager.Tafsir.currentIdTafsirDB)
                    if (tafsirs.isEmpty() && normalizedQuery.length > 200) {
                        tafsirs = TafsirDatabase.searchTafsir(
                            normalizedQuery.substring(0, 200),
                            SettingsManager.Tafsir.currentIdTafsirDB
                        )
                    }
                    tafsirResults = tafsirs
                    resultGroups = groups
                    resultCount = matchCount
                }
            }
        }
        PerformanceLog.end("reload")
        // Saved after the search so the next call can test for a refined query; lastSearchTerm
        // keeps the raw text, and "" when there is no SearchView.
        query = normalizedQuery
        SearchActivity.lastSearchTerm = rawQuery ?: ""
        viewAdapter.searchText = normalizedQuery
        // The adapter renders ayah text unless this is Translation mode.
        viewAdapter.sourceType = SearchResultViewHolder.ContentType.Ayah
        if (mode == SearchMode.Translation) {
            viewAdapter.sourceType = SearchResultViewHolder.ContentType.Translation
        }
        val items = ArrayList<Any>()
        // Each group becomes an IndexedTitle with its group index, followed by all its elements.
        // first() assumes every group is non-empty.
        resultGroups.forEachIndexed { index, group ->
            val first = group.first()
            val size = group.size
            var title: String
            // Example: a resultCount of 5 with 3 ayahs gives the plural count text followed by the
            // plural "in ayahs" text. When resultCount is 0, the title is replaced by a plain
            // Ayahs or Translations heading carrying the group size.
            if (first is Ayah) {
                val count = resultCount
                val countText = (if (count < 2)
                    "" + ResourceUtils.getStringFormatted(
                        R.string.SearchViewController_Section_ResultsCountSingle, count
                    )
                else
                    "" + ResourceUtils.getStringFormatted(
                        R.string.SearchViewController_Section_ResultsCountMulti, count
                    )) + " "
                title = if (size < 2)
                    countText + ResourceUtils.getStringFormatted(
                        R.string.SearchViewController_Section_InAyahsSingle, size
                    )
                else
                    countText + ResourceUtils.getStringFormatted(
                        R.string.SearchViewController_Section_InAyahsMulti, size
                    )
                if (resultCount == 0) {
                    title = if (mode == SearchMode.Quran)
                        ResourceUtils.getStringFormatted(R.string.SearchViewController_Section_Ayahs, size)
                    else
                        ResourceUtils.getStringFormatted(R.string.SearchViewController_Section_Translations, size)
                }
            } else {
                // The title is chosen by the first element's type; any other type gets an empty
                // title.
                title = when (first) {
                    is Surah -> ResourceUtils.getStringFormatted(R.string.SearchViewController_Section_Surahs, size)
                    is Page -> ResourceUtils.getStringFormatted(R.string.SearchViewController_Section_Pages, size)
                    is Juz -> ResourceUtils.getStringFormatted(R.string.SearchViewController_Section_Juzs, size)
                    is Hizb -> ResourceUtils.getStringFormatted(R.string.SearchViewController_Section_Hizbs, size)
                    else -> ""
                }
            }
            items.add(IndexedTitle(index, title))
            items.addAll(group)
        }
        // Tafsir items go after all groups and have no title row.
        tafsirResults.forEachIndexed { _, item ->
            items.add(item)
        }
        listItems = items
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_search, container, false)

    }



    override fun onDestroyView() {
        super.onDestroyView()

        viewCache.clear()
    }



    /**
     * Saves this mode's scroll position into the shared map. refreshList does not scroll to the
     * top while a state is pending, and onCreateOptionsMenu restores it and then removes it.
     */
    override fun onPause() {
        super.onPause()

        val lm: LinearLayoutManager? =
            findRecyclerView()?.layoutManager as? LinearLayoutManager
        if (lm != null) {
            scrollStates[mode] = lm.onSaveInstanceState()
        }
    }

    /**
     * Returns null when there is no view or the id is missing. Misses are not cached, so a later
     * call retries.
     */
    fun findCachedViewById(id: Int): View? {
        val cached = viewCache[id]
        if (cached != null) {
            return cached
        }
        val found = view?.findViewById<View>(id) ?: return null
        viewCache[id] = found
        return found
    }

    private fun findRecyclerView(): RecyclerView? {
        return findCachedViewById(R.id.recyclerView) as RecyclerView?
    }


    /**
     * Clearing the recycled pool means old holders are not reused. notifyDataSetChanged then
     * rebinds every row, since the adapter is built with useDiffUtil false.
     */
    fun refreshList() {
        viewAdapter.setItems(listItems)
        val recyclerView = findRecyclerView()
        if (recyclerView != null) {
            recyclerView.recycledViewPool?.clear()
            recyclerView.adapter?.notifyDataSetChanged()
            if (scrollStates[mode] == null) {
                recyclerView.scrollToPosition(0)
            }
            updateStatusView()
        }
    }



    @SuppressLint("ClickableViewAccessibility")
    fun updateStatusView() {

        val statusView: View? = view?.findViewById(R.id.statusView)
        val imageView: ImageView? = view?.findViewById<ImageView>(R.id.statusImageView)
        val titleTextView: TextView? = view?.findViewById<TextView>(R.id.statusTitleTextView)
        val descriptionTextView: TextView? =
            view?.findViewById<TextView>(R.id.statusDescriptionTextView)



        val hasSearchFocus =
            if (searchView?.query.isNullOrEmpty() == true) {
                false
            } else {
                when (mode) {
                    SearchMode.Quran -> resultGroups.isEmpty()
                    SearchMode.Translation -> resultGroups.isEmpty()
                    SearchMode.Tafsir -> tafsirResults.isEmpty()
                }
            }
        if (!hasSearchFocus) {
            statusView?.visibility = View.GONE
            findRecyclerView()?.visibility = View.VISIBLE
            return
        }


        titleTextView?.text =
            ResourceUtils.getStringFormatted(R.string.SearchViewController_Status_NoResult_Title)

        var containsDiacritics = false
        for (ch in searchView?.query.toString().toCharArray()) {
            if (ArabicChars.diacritics.contains(ch)) {
                containsDiacritics = true
                break
            }
        }
        if (containsDiacritics) {
            descriptionTextView?.text = null

        } else {
            descriptionTextView?.text =
                ResourceUtils.getStringFormatted(R.string.SearchViewController_Status_NoResult_Description_Android)

        }


        // Converts 128 dp to pixels for the icon; at a density of 2.0 this is 256 px.
        val size = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            128f,
            resources.displayMetrics
        ).toInt()

        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            13f,
            resources.displayMetrics
        ).toInt()


        imageView?.layoutParams?.height = size
        imageView?.layoutParams?.width = size

        imageView?.setImageResource(R.drawable.ic_search_big)

        statusView?.visibility = View.VISIBLE

        // The status view, its parent and its grandparent each get a SearchFocusTouchListener with
        // index 0, 1 and 2. Clipping is turned off on the two layouts around it.
        statusView?.setOnTouchListener(SearchFocusTouchListener(this, 0))
        val parentLayout = statusView?.parent as? LinearLayout
        parentLayout?.setOnTouchListener(SearchFocusTouchListener(this, 1))
        parentLayout?.setClipToPadding(false)
        parentLayout?.setClipChildren(false)
        val grandParentLayout = statusView?.parent?.parent as? LinearLayout
        grandParentLayout?.setClipToPadding(false)
        grandParentLayout?.setClipChildren(false)
        grandParentLayout?.setOnTouchListener(SearchFocusTouchListener(this, 2))


        // This cast throws if statusLayout is absent. Its children, and the children of statusView
        // when it is a ConstraintLayout, get NoOpTouchListener.INSTANCE.
        val layout = findCachedViewById(R.id.statusLayout) as LinearLayout
        for (index in 0..layout.childCount - 1) {
            layout.getChildAt(index).setOnTouchListener(NoOpTouchListener.INSTANCE)
        }

        val parent: ConstraintLayout? = statusView as? ConstraintLayout
        if (parent != null) {
            for (index in 0..parent.childCount - 1) {
                parent.getChildAt(index).setOnTouchListener(NoOpTouchListener.INSTANCE)
            }
        }


        findRecyclerView()?.visibility = View.GONE
    }




    /**
     * viewAdapter is lateinit and assigned here. runSearch and refreshList write to it, so any
     * search that reaches them before this point throws. The !! lookups require the layout to
     * contain recyclerView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val viewLayoutManager = LinearLayoutManager(activity)



        viewAdapter = SearchResultAdapter(requireContext()).also {
            it.useDiffUtil = false
            it.setItems(listItems)
        }

        findRecyclerView()!!.setHasFixedSize(true)


        findRecyclerView()!!
            .layoutManager = viewLayoutManager

        findRecyclerView()!!.adapter = viewAdapter
        findRecyclerView()!!
            .addItemDecoration(SpacingDecoration())
        findRecyclerView()!!.itemAnimator = null

        ItemClickBinder.setupItemClicks(
            findRecyclerView()!!,
            object : OnItemClickListener {
                // savedPageIndex records the clicked position. The previously selected row is
                // rebound at once and the new one after 500 ms, and then the result is opened.
                override fun onItemClick2(i: Int, view: View?) {
                    searchView?.clearFocus()
                    val prev = SearchActivity.savedPageIndex
                    SearchActivity.savedPageIndex = i
                    if (prev != null) {
                        findRecyclerView()!!.adapter?.notifyItemChanged(prev)
                    }

                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            findRecyclerView()?.adapter?.notifyItemChanged(i)
                        },
                        500
                    )

                    openResult(i)
                }
            })


        setupRecyclerView(findRecyclerView()!!, 0)

        setHasOptionsMenu(true)
        // the keyboard is hidden once the list is dragged
        var touchStartY = 0f
        findRecyclerView()!!
            .addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                    if (e.action == MotionEvent.ACTION_DOWN) {
                        touchStartY = e.y
                    } else if (e.action == MotionEvent.ACTION_MOVE && e.y != touchStartY) {
                        searchView?.clearFocus()
                    }
                    return false
                }

                override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

                override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
            })




        // Translation and Tafsir modes show the segmented control; Quran mode leaves it as the
        // layout defines it.
        if (mode != SearchMode.Quran) {


            // segmented control

            val segmentedButton =
                findCachedViewById(R.id.segmented) as SegmentedButton
            segmentedButton.visibility = View.VISIBLE
            segmentedButton.setSegmentFont(Fonts.loadRegularFont())
            segmentedButton.setSegmentFontChecked(Fonts.loadRegularFont())
            segmentedButton.setup(SegmentedButtonBinder(this))
        }


        updateStatusView()
    }

    /**
     * A non-SearchItem element is returned to the caller as an extra keyed by its type, with
     * RESULT_OK, and the activity finishes. A title row matches neither case, so tapping it does
     * nothing. A SearchItem opens TafsirActivity with the range's end ayah when one is found, the
     * tagType as idTafsirDB, and the raw search text.
     */
    private fun openResult(i: Int) {
        val searchItem = listItems.getOrNull(i) as? SearchItem
        if (searchItem == null) {
            val intent = Intent()

            val item = listItems.getOrNull(i) as? QuranElement ?: return
            when (item) {
                is Surah -> {
                    intent.putExtra("net.cyteria.quran_persian.SurahId", item.id)
                }
                is Hizb -> {
                    intent.putExtra("net.cyteria.quran_persian.HizbId", item.id)
                }
                is Page -> {
                    intent.putExtra("net.cyteria.quran_persian.PageId", item.id)
                }
                is Juz -> {
                    intent.putExtra("net.cyteria.quran_persian.JuzId", item.id)
                }
                else -> {
                    intent.putExtra("net.cyteria.quran_persian.Quran_Element", item)

                }
            }
            activity?.setResult(Activity.RESULT_OK, intent)
            activity?.finish()
            return
        } else {

            val tafsirSelectedIntent = Intent(activity, TafsirActivity::class.java)

            tafsirSelectedIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            tafsirSelectedIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

            val ayahRanges = AyahStore.getTafsirRange(searchItem.idTafsir, searchItem.tagType)

            if (ayahRanges != null) {
                tafsirSelectedIntent.putExtra("idAyah", ayahRanges.toAyah.id)

            }
            tafsirSelectedIntent.putExtra("idTafsirDB", searchItem.tagType)
            tafsirSelectedIntent.putExtra ("searchTerm",
                searchView?.query.toString())


            startActivity(tafsirSelectedIntent)
        }
    }
}
