/*
 * Shows the recitations of the requested kinds and marks the current choice. newInstance packs the
 * kinds into the arguments, and onCreate unpacks them into recitationTypes. onActivityCreated then
 * sets the title, builds a flat list of IndexedTitle headers and Recitation rows from
 * RecitationStore, seeds the adapter's selection from SettingsManager.Player and wires up the
 * RecyclerView. RecitationAdapter binds headers and rows, and RecitationClickListener writes taps
 * back. recitationTypes is compared as an exact set throughout, so the title, the layout of the
 * list and the setting that is read or written all follow from that one value.
 */
package net.cyteria.quran.view.fragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import decoration.SpacingDecoration
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.RecitationStore
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.view.activity.AppBarActivity
import net.cyteria.quran_persian.R
import app.recitation.Recitation
import app.recitation.Recitation.Kind
import ui.recycler.BaseItemAdapter
import ui.recycler.RetryDelegate as SectionedAdapter
import tasks.ScrollRestoreTask
import app.audio.ResourceFunctions as ResourceUtils
import app.audio.SpanUtils
import app.ui.IndexedTitle
import app.ui.ResultCallback
import app.ui.ViewValueHolder
import app.ui.ItemClickBinder
import app.audio.dpToPxInt as dpToPx

/**
 * Bundle key for the int array of Kind values, written by newInstance and read by onCreate.
 */
private const val ARG_PARAM1 = "param1"

/**
 * Alpha for rows that can be chosen for the current ayah; disabled rows use the 0.3 value below.
 */
private const val FULL_ALPHA: Float = 1f
private const val ZERO_POINT_THREE_ALPHA: Float = 0.3f

/**
 * Relative size of the parenthesized contentKey part of a title built in bindItem.
 */
private const val SMALLER_TEXT_PROPORTION: Float = 0.7f
/**
 * View type returned by getContentViewType and matched in createViewHolder to inflate header rows.
 */
private const val CONTENT_VIEW_TYPE = 1110

class RecitationPickerFragment : Fragment() {
    var listener: ResultCallback? = null

    /**
     * Caches views by id for findCachedView; it is cleared in onDestroyView because the cached
     * views belong to the destroyed hierarchy.
     */
    private var viewCache: MutableMap<Int, View> = mutableMapOf()


     /**
      * Kinds to list; defaults to Quran when there are no arguments. RecitationClickListener also
      * reads it to choose which setting to update.
      */
     var recitationTypes : Set<Recitation.Kind> =  setOf(Recitation.Kind.Quran)
    /**
     * Recitations left out of every list, matched by equality; it must be set before
     * onActivityCreated builds the lists to have any effect.
     */
    internal var excludedRecitations:Set<Recitation> = setOf()

    /**
     * Resolved when the fragment is constructed; index 0 heads the Quran section and index 1 the
     * translation section in the combined layout.
     */
    private var sectionTitles = listOf(
        ResourceUtils.getString(R.string.Settings_Audio_Recitation_Title),
        ResourceUtils.getString(R.string.Settings_Audio_AudioTranslation_Title)
    )

    /**
     * The only state a row can have; an empty set means unselected.
     */
    enum class SelectionState {
        selected,
    }

    /**
     * Takes the host Activity as the callback first, then the parent fragment; if neither
     * implements ResultCallback, attaching fails with an exception.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        when {
            context is ResultCallback -> listener = context

            parentFragment is ResultCallback -> listener = parentFragment as ResultCallback

            else -> throw RuntimeException("$context Must implement Interface")
        }
    }


    /**
     * Kind values that fromValue cannot map are dropped. A missing array falls back to Quran, but
     * an empty array gives an empty set, which later gets the recitation title and no rows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            val ids = args.getIntArray(ARG_PARAM1)
            val types = ids?.toList()?.mapNotNull { Recitation.Kind.fromValue(it) }?.toSet()
            recitationTypes = types ?: setOf(Recitation.Kind.Quran)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_recitation_picker, container, false)
    }

    /**
     * Drops cached views so that findCachedView looks them up again in the next view hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewCache.clear()
    }


    /**
     * In an AppBarActivity, hides the toolbarTitle found under the view's grandparent;
     * onActivityCreated instead shows it for other hosts.
     */
    override fun onResume() {
        super.onResume()
        val view = view
        val parent = view?.parent?.parent as? ViewGroup
        if (activity is AppBarActivity) {
            parent?.findViewById<TextView>(R.id.toolbarTitle)?.visibility = View.GONE
        }
    }

    /**
     * Looks the id up in the cache first and stores only successful findViewById hits, so a miss
     * is retried next time. The cast is unchecked, so asking for the wrong T only fails where the
     * caller uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findCachedView(@IdRes resId: Int): T? {
        val cache: MutableMap<Int, View> = viewCache
        return (cache[resId] ?: run {
            view?.findViewById<View>(resId)?.also {
                cache[resId] = it
            }
        }) as T?
    }


    fun setExcludedRecitations(excludedRecitations: Set<Recitation>) {
        this.excludedRecitations=excludedRecitations
    }
    /**
     * Builds the whole list; the view must already sit inside a ViewGroup parent, or the cast to
     * ViewGroup throws.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().apply {
            minimumHeight = (parent as ViewGroup).height
        }

        // Exact set matching: any set not listed, including the empty set, gets the recitation
        // title.
        val title = when (recitationTypes) {
            setOf(Kind.Translation) -> ResourceUtils.getString(R.string.Settings_Audio_AudioTranslation_Title)
            setOf(Kind.Tafsir) -> ResourceUtils.getString(R.string.Settings_Audio_AudioTafsir_Title)
            setOf(Kind.Quran, Kind.Translation) -> ResourceUtils.getString(R.string.RecitationPicker_RecitationAndAudioTranslation_Title)

            else -> ResourceUtils.getString(R.string.Settings_Audio_Recitation_Title)
        }

        // Other hosts get the toolbarTitle under the grandparent shown and filled, and the
        // activity title copies that text, or null if the view was not found.
        if (activity is AppBarActivity) {
            activity?.setTitle(title)
        } else {
            val group = view?.parent?.parent as? ViewGroup
            val titleView = group?.findViewById<TextView>(R.id.toolbarTitle)
            titleView?.visibility = View.VISIBLE
            titleView?.text = title

            activity?.setTitle(titleView?.text)
        }

        val items = mutableListOf<Any>()
        val quranRecitations = if (recitationTypes.contains(Kind.Quran)) {
            RecitationStore.allRecitations.filter { it.kind == Kind.Quran }
                .let {
                    // Sorting by TajwidOrderComparator and then by ChapterComparator works because
                    // Kotlin's sortedWith is stable. The second sort groups rows by style, and
                    // each group keeps the first order: Tajwid rows by reciter sortOrder, others
                    // by id. For example, Tajwid reciters with sortOrder 2 and 1 and another style
                    // with id 5 end up grouped by style, with the sortOrder 1 reciter before the
                    // sortOrder 2 reciter.
                    if (recitationTypes != setOf(Kind.Translation)) it.sortedWith(TajwidOrderComparator())
                        .sortedWith(ChapterComparator()) else it
                }
        } else listOf()
        val quranTranslations = if (recitationTypes.contains(Kind.Translation)) {
            RecitationStore.allRecitations.filter { it.kind == Kind.Translation }
        } else listOf()
        // Tafsirs come from audioTafsirs as they are, without the kind filter used for the other
        // two lists.
        val quranTafsirs = if (recitationTypes.contains(Kind.Tafsir)) RecitationStore.audioTafsirs
        else listOf()


        // Exclusion uses Recitation equality, so the same instance is not required.
        val validQuranRecitations = quranRecitations.filter{ x -> x !in excludedRecitations}
        val validTranslationRecitations = quranTranslations.filter{ x -> x !in excludedRecitations}
        val validTafsirRecitations = quranTafsirs.filter{ x -> x !in excludedRecitations}


        // Each run of recitations with the same kind and style gets a numbered header
        val recitationTitles = ArrayList<Any>()
        // The kind and style start at -1, so the first recitation opens a group without emitting a
        // header because the group is still empty. With styles [1, 1, 2] this yields header 1, r1,
        // r2, header 2, r3. The header title comes from the group's last member, since all members
        // share kind and style.
        var group = ArrayList<Recitation>()
        var currentKind = -1
        var headerIndex = 1
        var currentStyle = -1
        for (r in validQuranRecitations) {
            if (r.kind.value != currentKind || r.style.value != currentStyle) {
                if (group.isNotEmpty()) {
                    recitationTitles.add(IndexedTitle(headerIndex, group.last().groupTitle()))
                    recitationTitles.addAll(group)
                    headerIndex++
                }
                group = ArrayList()
                currentKind = r.kind.value
                currentStyle = r.style.value
            }
            group.add(r)
        }
        if (group.isNotEmpty()) {
            recitationTitles.add(IndexedTitle(headerIndex, group.last().groupTitle()))
            recitationTitles.addAll(group)
        }

        // At most one layout is chosen, in this priority. Quran plus translations gives two fixed
        // sections indexed 0 and 1, with the Quran rows not split into style groups. Quran alone
        // gives the style groups. Translations alone or tafsirs alone give bare rows. If every
        // list is empty, no rows are added.
        if (validQuranRecitations.isNotEmpty() && validTranslationRecitations.isNotEmpty()) {

            items.add(IndexedTitle(0, sectionTitles[0]))
            items.addAll((validQuranRecitations))
            items.add(IndexedTitle(1, sectionTitles[1]))
            items.addAll(validTranslationRecitations)
        } else if (validQuranRecitations.isNotEmpty()) {
            items.addAll(recitationTitles)
        } else if (validTranslationRecitations.isNotEmpty()) {
            items.addAll(validTranslationRecitations)
        } else if (validTafsirRecitations.isNotEmpty()) {
            items.addAll(validTafsirRecitations)
        }

        val linearLayoutManager = LinearLayoutManager(activity)
        val recitationAdapter = RecitationAdapter(recitationTypes, activity)

        recitationAdapter.setItems(items)
        // The initial check marks use the same exact-set matching as the title, so any unmatched
        // set shows the current Quran recitation as selected.
        SettingsManager.Player.instance.let {

            when (recitationTypes) {
                setOf(Kind.Translation) -> {
                    recitationAdapter.selectedRecitation = it.currentRecitationTranslation
                }
                setOf(Kind.Tafsir) -> {
                    recitationAdapter.selectedRecitation = it.currentRecitationTafsir
                }
                setOf(Kind.Quran, Kind.Translation) -> {
                    recitationAdapter.selectedRecitation = it.currentRecitation
                    recitationAdapter.selectedTranslation = it.currentRecitationTranslation
                }
                else -> {
                    recitationAdapter.selectedRecitation = it.currentRecitation
                }
            }
        }


        // The layout must contain recyclerView, and the host activity must be present; both are
        // asserted with !!.
        findCachedView<RecyclerView>(R.id.recyclerView)!!.let { recyclerView ->
            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = linearLayoutManager
            recyclerView.adapter = recitationAdapter
            recyclerView.addItemDecoration(
                DividerItemDecoration(
                    activity!!, DividerItemDecoration.VERTICAL
                )
            )
            recyclerView.addItemDecoration(SpacingDecoration())

            // Taps go to RecitationClickListener, which shares this adapter instance so it can
            // update its selection fields.
            ItemClickBinder.setupItemClicks(recyclerView, RecitationClickListener(recitationAdapter,this))
        }

        findCachedView<RecyclerView>(R.id.recyclerView)!!.apply {
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Runs once, after the first layout pass
                    Handler(Looper.getMainLooper()).postDelayed(
                        ScrollRestoreTask(
                            recitationAdapter,
                            items,
                            this@RecitationPickerFragment,
                            linearLayoutManager
                        ), 10
                    )
                    // Removing the listener inside its own callback keeps later layout passes from
                    // each posting another ScrollRestoreTask.
                    findCachedView<RecyclerView>(R.id.recyclerView)!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }
    }

    /**
     * Inner class, so it can reach the fragment's requireContext. selectedRecitation holds the
     * choice for single-kind lists and the Quran choice in the combined list; selectedTranslation
     * is set only in the combined list.
     */
    inner class RecitationAdapter(type: Set<Kind>, context: Context?) : BaseItemAdapter<Any>(), SectionedAdapter {
        var selectedRecitation: Recitation? = null

        var selectedTranslation: Recitation? = null
        public var types= type




        /**
         * Looks each child view up once per holder, so recycled rows reuse these references
         * instead of calling findViewById on every bind.
         */
        inner class RecitationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var titleView: TextView = view.findViewById<TextView>(android.R.id.title)
            var subtitleView: TextView = view.findViewById<TextView>(R.id.subTitle)
            var checkMarkView: ImageView = view.findViewById<ImageView>(R.id.checkMarkView)
            var iconView: ImageView = view.findViewById<ImageView>(android.R.id.icon)
            var dividerView: View = view.findViewById<View>(R.id.dividerView)
            var selectionState: Set<SelectionState> = setOf()
        }

        /**
         * Reports header rows (IndexedTitle) as the content type; bindContent handles exactly
         * those rows.
         */
        override fun isContentType(position: Int): Boolean {
            return getItems()!!.get(position) is IndexedTitle
        }

        /**
         * The holder is the ViewValueHolder that createViewHolder builds for CONTENT_VIEW_TYPE.
         * Its value mirrors the shown title, or "" when the title view is missing, and the header
         * gets 10dp side padding at 16sp.
         */
        override fun bindContent(item: Any, position: Int, holder: RecyclerView.ViewHolder) {

            (holder as ViewValueHolder).apply {
                if (item is IndexedTitle) {
                    val text = itemView.findViewById<TextView>(R.id.title)
                    text?.text = item.title
                    value = text?.text ?: ""


                    text?.setPadding(requireContext().dpToPx(10), 0, requireContext().dpToPx(10), 0)
                    text?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)

                }
            }
        }

        /**
         * The selection is first checked against selectedRecitation. Once selectedTranslation is
         * set, translation rows are checked only against it, so in the combined list one Quran row
         * and one translation row can both show a check mark.
         */
        override fun bindItem(item: Any, position: Int, holder: RecyclerView.ViewHolder) {
            (holder as RecitationViewHolder).apply {
                if (item is Recitation) {

                    selectionState = if (selectedRecitation == item) {
                        setOf(SelectionState.selected)
                    } else {
                        setOf()
                    }
                    if (selectedTranslation != null && item.kind == Kind.Translation) {
                        selectionState = if (selectedTranslation == item) {
                            setOf(SelectionState.selected)
                        } else {
                            setOf()
                        }

                    }

                    // Titles start as displayTitle only in the combined list when more than one
                    // audio translation exists, otherwise as titleMediumKey. Translations and
                    // special cases then switch to fullTitle.
                    val isAudioTranslation= types== setOf(Kind.Quran, Kind.Translation) &&
                            RecitationStore.audioTranslations.size>1
                    var allowedForAll = true
                    val isRecitation = item.kind == Kind.Translation||item.isSpecialCase()

                    val surah = AyahStore.currentAyah
                    // A special-case item is disabled only when a current ayah is known and the
                    // item is not allowed for it; with no current ayah, every row stays enabled.
                    if (item.isSpecialCase() && surah != null && !item.isAllowedFor(surah)) {
                        allowedForAll = false
                    }

                    titleView.text =
                        if (isAudioTranslation) item.displayTitle else item.titleMediumKey

                    titleView.text = if (isRecitation) item.fullTitle else titleView.text
                    checkMarkView.visibility =
                        if (selectionState == setOf(SelectionState.selected)) View.VISIBLE else View.GONE
                    // Every visibility is reset here because holders are recycled; otherwise a
                    // subtitle shown for one item would linger on a reused row.
                    dividerView.visibility = View.GONE
                    iconView.visibility = View.GONE
                    subtitleView.visibility = View.GONE

                    holder.itemView.isEnabled = allowedForAll
                    titleView.alpha = if (allowedForAll) FULL_ALPHA else ZERO_POINT_THREE_ALPHA
                    subtitleView.alpha = if (allowedForAll) FULL_ALPHA else ZERO_POINT_THREE_ALPHA


                    // Only these ids show infoKey as a subtitle. For id 23, when it is a
                    // translation or special case, the title becomes titleMediumKey followed by
                    // contentKey in parentheses at 70% size.
                    if (item.id in listOf(23, 21, 7)) {
                        subtitleView.visibility = View.VISIBLE
                        subtitleView.text = item.infoKey

                        if (item.id == 23 && isRecitation) {
                            val spanse = SpannableString("${item.titleMediumKey} ")
                            val spansy = SpannableString("(${item.contentKey})")
                            SpanUtils.applySpan(
                                spansy,
                                RelativeSizeSpan(
                                    SMALLER_TEXT_PROPORTION
                                ), 0,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )

                            val finaltext = TextUtils.concat(spanse, spansy) as Spanned
                            titleView.text = finaltext

                        }
                    }
                }
            }
        }


        override fun getContentViewType(): Int {
            return CONTENT_VIEW_TYPE
        }

        /**
         * No row is ever a retry row, so bindRetry is never given work and no retry view type is
         * offered.
         */
        override fun isRetryType(position: Int): Boolean {
            return false
        }

        override fun bindRetry(item: Any, position: Int, holder: RecyclerView.ViewHolder) {}

        override fun getRetryViewType(): Int? {
            return null
        }

        override fun getHeaderLayoutId(): Int {
            return R.layout.header_item
        }

        /**
         * Header rows get header_item inside a ViewValueHolder, which bindContent expects; every
         * other type falls back to the default from SectionedAdapter.
         */
        override fun createViewHolder(inflater: LayoutInflater, viewType: Int, parent: ViewGroup): RecyclerView.ViewHolder? {
            if (viewType == CONTENT_VIEW_TYPE) return ViewValueHolder(
                inflater.inflate(
                    R.layout.header_item,
                    parent,
                    false
                )
            )
            return super<SectionedAdapter>.createViewHolder(inflater, viewType, parent)
        }

        /**
         * Recitation rows use custom_preference; bindItem casts to RecitationViewHolder, so this
         * type must match.
         */
        override fun createItemViewHolder(inflater: LayoutInflater, viewType: Int, parent: ViewGroup): RecyclerView.ViewHolder {
            val itemView = inflater.inflate(R.layout.custom_preference, parent, false)
            return RecitationViewHolder(itemView)
        }
    }

    companion object {


        /**
         * Stores each Kind's int value in the arguments, and onCreate maps them back. Because
         * recitationTypes is compared as a set, the order of the kinds does not matter.
         */
        fun newInstance(recitationTypes: Set<Kind>) =
            RecitationPickerFragment().apply {
                arguments = Bundle().apply {
                    putIntArray(ARG_PARAM1, recitationTypes.map { it.value }.toIntArray())
                }
            }
    }
}
