/*
 * Lists the surahs of one recitation so the user can see, start, stop, play and delete the
 * downloaded audio for each surah. The fragment registers itself with the download scheduler as a
 * RecitationListener. Each callback keeps only jobs for a Surah of this fragment's recitation and
 * then redraws that surah's row, the options menu or the whole list. onCreate must resolve
 * `recitation` and start the background handler `runQ` before onActivityCreated builds the list,
 * loads stored sizes and registers the listener; onDestroy undoes the registration and the thread.
 * applySearchFilter rebuilds the visible list from all surahs, hides surahs known to be empty,
 * applies the search text and hands the result to the inner adapter.
 */
package app.ui

import android.graphics.Color
import android.graphics.PorterDuff
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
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
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.audio.DownloadListener
import app.audio.DownloadViewHolder
import app.audio.LocaleFormatter
import app.audio.ResourceFunctions as ResourceUtils
import app.model.Language
import app.quran.AyahGroup
import app.quran.Surah
import app.recitation.AudioSegment
import app.recitation.Recitation
import com.kaopiz.kprogresshud.AppUtils.styleDialogButtons
import androidx.appcompat.app.AlertDialog.Builder as ProgressDialogBuilder
import download.DownloadProgress
import extensions.parseIntOrNull
import app.ui.DialogDismissListener
import app.ui.DialogDismissListener as CancelClickListener
import app.ui.DialogDismissListener as DismissClickListener
import app.ui.DialogDismissListener as OkClickListener
import net.cyteria.quran.store.AudioSyncTask
import net.cyteria.quran.store.CallbackRunnable
import net.cyteria.quran.store.ContentManager
import net.cyteria.quran.store.DownloadInfo
import net.cyteria.quran.store.DownloadManager as DownloadScheduler
import net.cyteria.quran.store.LanguageManager
import net.cyteria.quran.store.RecitationListener
import net.cyteria.quran.store.RecitationStore
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.SurahLoader
import net.cyteria.quran.store.ThemeMode2
import net.cyteria.quran.view.activity.MainActivity
import runnable.ScrollToItemRunnable
import textutil.TextNormalizer
import java.text.NumberFormat
import java.util.Date
import kotlin.jvm.internal.Ref
import net.cyteria.quran_persian.R

class DownloadManagerListFragment : Fragment(), RecitationListener {

    lateinit var viewAdapter: DownloadListAdapter
    /**
     * Ayah list passed to every size query, both for the whole recitation and per row; it starts
     * null.
     */
    @JvmField var recitationAyahs: List<AudioSegment>? = null
    lateinit var recitation: Recitation
    /**
     * Null until the first onPartDownload has checked whether timing data exists; after that it
     * holds the result, so the check runs once per fragment.
     */
    var canDownload: Boolean? = null
    /**
     * Handler on the background thread started in onCreate; per-row size computations and one
     * search loader run on it, and its looper is quit in onDestroy.
     */
    lateinit var runQ: Handler
    /**
     * Surahs currently shown, in adapter order; callbacks find a row's position by searching this
     * list, so it must match the adapter's items.
     */
    private var ayahItems: List<Surah> = listOf()
    /**
     * Stored download size per surah, read once in onActivityCreated; a size of 0 hides the surah,
     * and any size is the last fallback for a row's progress.
     */
    private val downloadedSizes: MutableMap<AyahGroup, Long> = mutableMapOf()
    /**
     * Latest progress reported per surah, kept even for rows that are off-screen or filtered out,
     * so the next bind can show it.
     */
    @JvmField val downloadProgress: MutableMap<AyahGroup, DownloadProgress> = mutableMapOf()
    /**
     * Time of the last row redraw from onDownloadProgress, used to throttle redraws.
     */
    private var lastProgressUpdate = Date()


    /**
     * The menu is refreshed for every job, even one for another recitation, so the download-all
     * and stop-all choice follows the scheduler. With an exception, all downloads stop and an
     * alert is built; without one, only the surah's row is redrawn.
     */
    override fun onAudioError(audioPart: DownloadScheduler.AudioPartJob, exception: Throwable?) {
        activity?.invalidateOptionsMenu()
        val surah = audioPart.ayahContainer as? Surah ?: return
        if (audioPart.recitation != this.recitation) return

        if (exception != null) {
            // Removes the whole recitation from the scheduler, so one failed part cancels every
            // other queued part of it.
            stopAllDownloads()
            var message = ResourceUtils.getStringFormatted(R.string.Main_Alert_DownloadFailed_Error)
            // The network text replaces the generic failure text only when no connection is found
            // at the time of the error.
            if (!ContentManager.isNetworkConnected()) {
                message = ResourceUtils.getStringFormatted(R.string.Main_Alert_DownloadFailed_NetworkReachability)
            }

            val alertDialog = ProgressDialogBuilder(requireContext(), R.style.AlertDialogTheme)
            alertDialog.setMessage(message)
            alertDialog.setPositiveButton(ResourceUtils.getStringFormatted(R.string.Main_Alert_DownloadFailed_OK), OkClickListener.INSTANCE)

            alertDialog.create().styleDialogButtons()
        } else {
            // The position is taken from the filtered list, so a surah hidden by the search gives
            // -1 and nothing is redrawn.
            val index = this.ayahItems.indexOfFirst { it == surah }
            if (this.ayahItems.contains(surah) && index >= 0) {
                viewAdapter.notifyItemChanged(index)
            }
        }
    }

    override fun onDownloadProgress(audioPart: DownloadScheduler.AudioPartJob, progress: DownloadProgress) {
        val surah = audioPart.ayahContainer as? Surah ?: return
        if (audioPart.recitation != this.recitation) return

        // Stored before any throttling or visibility check, so a skipped redraw loses no data.
        this.downloadProgress[surah] = progress
        val index = this.ayahItems.indexOfFirst { it == surah }
        if (this.ayahItems.contains(surah) && index >= 0) {
            // Redraw the row at most once every 50 ms
            if (Date().time - this.lastProgressUpdate.time < 50) return
            val recyclerView: RecyclerView? = view?.findViewById(R.id.recyclerView)
            // Only on-screen rows have a holder; off-screen rows pick up the stored progress when
            // they are bound again.
            val viewHolder = recyclerView?.findViewHolderForAdapterPosition(index) as? DownloadViewHolder ?: return
            viewHolder.bind(progress)
            this.lastProgressUpdate = Date()
        }
    }

    /**
     * Unlike onAudioError, the menu is refreshed here only after the job has matched this
     * recitation.
     */
    override fun onDownloadCancelled(audioPart: DownloadScheduler.AudioPartJob) {
        val surah = audioPart.ayahContainer as? Surah ?: return
        if (audioPart.recitation != this.recitation) return
        activity?.invalidateOptionsMenu()
        val index = this.ayahItems.indexOfFirst { it == surah }
        if (this.ayahItems.contains(surah) && index >= 0) {
            val recyclerView: RecyclerView? = view?.findViewById(R.id.recyclerView)
            val viewHolder = recyclerView?.findViewHolderForAdapterPosition(index) as? DownloadViewHolder ?: return
            viewHolder.refreshProgress()
        }
    }

    override fun onDownloadStarted(audioPart: DownloadScheduler.AudioPartJob) {
        val surah = audioPart.ayahContainer as? Surah ?: return
        if (audioPart.recitation != this.recitation) return

        activity?.invalidateOptionsMenu()
        val index = this.ayahItems.indexOfFirst { it == surah }
        if (this.ayahItems.contains(surah) && index >= 0) {
            // The scroll is posted to the main looper and runs 50 ms later with the position found
            // now.
            Handler(Looper.getMainLooper()).postDelayed(ScrollToItemRunnable(this, index), 50)
        }
    }

    override fun onDownloadFinished(audioPart: DownloadScheduler.AudioPartJob) {
    }

    /**
     * The timing callbacks here only defer to the interface's default implementations.
     */
    override fun onTimingAdded(job: DownloadScheduler.RecitationJob) {
        super.onTimingAdded(job)
    }

    override fun onTimingUpdated(job: DownloadScheduler.RecitationJob) {
        super.onTimingUpdated(job)
    }

    override fun onTimingProgress(job: DownloadScheduler.RecitationJob, progress: DownloadProgress) {
        super.onTimingProgress(job, progress)
    }

    override fun onTimingFailed(job: DownloadScheduler.RecitationJob, error: Error?) {

    }

    override fun onPlaybackCompleted() {

    }

    override fun onTimingRemoved(job: DownloadScheduler.RecitationJob) {
        super.onTimingRemoved(job)
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        arguments?.let {
            // The arguments must carry a `param1` that matches a recitation; otherwise
            // `recitation` stays unset and its first read throws.
            recitation = RecitationStore.findRecitation(it.getInt("param1")) ?: return@let
        }

        // The thread runs at display priority; runQ keeps its looper until onDestroy calls
        // quitSafely.
        val thread = HandlerThread("DownloadManagerListFragment", Process.THREAD_PRIORITY_URGENT_DISPLAY)
        thread.start()
        runQ = Handler(thread.looper)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_download_manager_list, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering first stops scheduler callbacks from reaching a fragment whose view is
        // gone; quitSafely then lets messages already due finish and drops later ones.
        DownloadScheduler.listeners.remove(this)
        runQ.looper.quitSafely()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is cleared because invalidateOptionsMenu rebuilds it often, and inflating into
        // a filled menu would add duplicate items.
        menu.clear()

        // A recitation counts as downloading while any of its jobs is waiting or active, which
        // swaps download-all for stop-all.
        val isDownloading = DownloadScheduler.hasWaitingRecitation(recitation) || DownloadScheduler.hasActiveRecitation(recitation)
        if (!isDownloading) {
            inflater.inflate(R.menu.menu_download_all, menu)
        } else {
            inflater.inflate(R.menu.menu_stop_all, menu)
        }

        menu.findItem(R.id.action_delete_all)?.let { item ->
            val drawable = item.icon
            // mutate gives this item its own drawable state, so the red tint does not spread to
            // other users of the same icon resource.
            drawable.mutate()
            val color = ResourceUtils.resolveThemeColor(requireContext(), R.attr.colorRed)
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_stop_all -> stopAllDownloads()
            R.id.action_download_all -> {
                // The dialog shows what is still missing, total minus downloaded: for example, 500
                // MB total with 120 MB stored shows 380 MB, next to the free storage. The confirm
                // listener receives both byte counts.
                val recitationSize = ContentManager.getRecitationSize(this.recitation, null, this.recitationAyahs, false, false)
                val remainingBytes = recitationSize.total - recitationSize.downloaded
                // The left-to-right mark keeps size text such as "380 MB" in order inside
                // right-to-left messages.
                val localizedRemainingSize = "\u200E" + ResourceUtils.formatFileSize(remainingBytes)
                val remainingDiskSpace = LocaleFormatter.freeStorage
                val localizedDiskSpace = "\u200E" + ResourceUtils.formatFileSize(remainingDiskSpace)

                var message = ResourceUtils.getStringFormatted(R.string.DownloadManager_Alert_DownloadAll_Message, recitation.localizedTitle, localizedRemainingSize)
                message += "\n\n" + ResourceUtils.getStringFormatted(R.string.DownloadManager_Alert_DownloadAll_MessageInfo, localizedDiskSpace)

                val alertDialog = ProgressDialogBuilder(requireContext(), R.style.AlertDialogTheme_NegativePreferred)
                alertDialog.setTitle(ResourceUtils.getStringFormatted(R.string.DownloadManager_Alert_DownloadAll_Title))
                alertDialog.setMessage(message)

                val yesText = ResourceUtils.getStringFormatted(R.string.DownloadManager_Alert_DownloadAll_Yes)
                alertDialog.setPositiveButton(yesText, DownloadConfirmListener2(remainingDiskSpace, remainingBytes, this))

                val dontText = ResourceUtils.getStringFormatted(R.string.DownloadManager_Alert_DownloadAll_No)
                alertDialog.setNegativeButton(dontText, CancelClickListener.INSTANCE)
                alertDialog.create().styleDialogButtons()
            }
            R.id.action_delete_all -> {
                // Delete-all reports only the bytes already downloaded.
                val recitationSize = "\u200E" + ResourceUtils.formatFileSize(
                    ContentManager.getRecitationSize(recitation, null, recitationAyahs, false, false).downloaded)
                // In Arabic the title is built from the recitation's type and title keys around a
                // fixed word; other languages use displayTitle.
                val title = if (LanguageManager.currentLanguage == Language.Arabic)
                    StringBuilder().append(1604.toChar()).append(this.recitation.typeMediumKey).append(" ")
                        .append("القارئ").append(" ").append(this.recitation.titleMediumKey).toString() else recitation.displayTitle
                val message = ResourceUtils.getStringFormatted(R.string.DownloadManager_Alert_DeleteAll_Message, title, recitationSize)
                val alertDialog = ProgressDialogBuilder(requireContext(), R.style.AlertDialogTheme_PositiveDestructive)
                alertDialog.setMessage(message)
                val yesText = ResourceUtils.getStringFormatted(R.string.DownloadManager_Alert_DeleteAll_Yes)
                alertDialog.setPositiveButton(yesText, DialogClickListener(this))
                val dontText = ResourceUtils.getStringFormatted(R.string.DownloadManager_Alert_DeleteAll_No)
                alertDialog.setNegativeButton(dontText, DialogDismissListener.CLOSE_INSTANCE)

                val alert = alertDialog.create()
                // Outside taps do not close this dialog, so it ends only through one of its two
                // buttons.
                alert.setCanceledOnTouchOutside(false)
                alert.styleDialogButtons()
            }
        }

        // Every selection refreshes the menu, and false is returned whichever item was chosen.
        activity?.invalidateOptionsMenu()
        return false
    }

    override fun onResume() {
        super.onResume()
        // Re-filtering on each resume picks up the current search text and any surahs added or
        // emptied meanwhile.
        applySearchFilter()
        activity?.invalidateOptionsMenu()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The surah list must already be loaded; `!!` throws if it is not.
        val data = SurahLoader.surahs!!
        ayahItems = data

        // One loader runs on the background handler now, and a second one runs on the main looper
        // 50 ms later.
        runQ.post(SearchLoaderRunnable(this, 1))

        activity?.title = recitation.shortDisplayTitle
        setHasOptionsMenu(true)

        val layoutMgr: RecyclerView.LayoutManager? = LinearLayoutManager(activity)
        // Stable ids come from getItemId, which returns the surah index for each row.
        viewAdapter = DownloadListAdapter(ayahItems, activity).apply { setHasStableIds(true) }
        val recyclerView = requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).apply {

            setHasFixedSize(true)
            layoutManager = layoutMgr
            adapter = viewAdapter

            // With no animator, the frequent item and full-list change notifications redraw rows
            // at once without animating them.
            itemAnimator = null

            addItemDecoration(DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL))
        }

        val searchView: SearchView = requireView().findViewById(R.id.searchView)

        val touchMoved = Ref.IntRef()

        recyclerView.addOnItemTouchListener(SearchViewTouchListener(this))


        searchView.setOnQueryTextListener(SearchQueryListener(this));


        val searchSrcTextView = searchView.findViewById<View>(R.id.search_src_text) as TextView
        // White text in the Night theme, black in every other theme.
        searchSrcTextView.setTextColor(when (SettingsManager.Display.getTheme()) {
            ThemeMode2.Night -> Color.WHITE
            else -> Color.BLACK
        })
        searchSrcTextView.contentDescription = "Search in List"
        searchSrcTextView.includeFontPadding = false


        // Keep the text field hidden while the search view settles so no keyboard pops up
        searchSrcTextView.visibility = View.INVISIBLE
        // Expanding and then clearing focus leaves the search field open without focus; the field
        // is shown again only after both steps.
        searchView.onActionViewExpanded()
        searchView.clearFocus()
        searchSrcTextView.visibility = View.VISIBLE


        val searchCloseView = searchView.findViewById<View>(R.id.search_close_btn) as ImageView
        // MULTIPLY mixes dark gray into the close icon's existing colors.
        searchCloseView.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorDarkGray), PorterDuff.Mode.MULTIPLY)



        // Tapping the search icon passes the text field to FocusClickListener.
        requireView().findViewById<ImageView>(R.id.searchImageView).setOnClickListener(FocusClickListener(this, searchSrcTextView))
        Handler(Looper.getMainLooper()).postDelayed(SearchLoaderRunnable(this, 0), 50)

        // The sync task runs on ContentManager's download handler, and its callback redraws the
        // whole list through a main-looper handler.
        val audioTask = AudioSyncTask(ContentManager, recitation, Handler(Looper.getMainLooper()), { view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.notifyDataSetChanged() })
        ContentManager.downloadHandler.post(CallbackRunnable(audioTask, 0))


        // Any failure while reading sizes leaves the map empty, so no surah is hidden and rows
        // fall back to zero progress.
        var recitationDownloadSizes: List<DownloadInfo>?
        try {
            recitationDownloadSizes = RecitationStore.getDownloadSizes(recitation)
        } catch (e: Throwable) {
            recitationDownloadSizes = null
        }
        if (recitationDownloadSizes != null) {
            // Entries are read in Quran order; an entry whose index matches no loaded surah is
            // skipped.
            for (i in recitationDownloadSizes.sortedBy { it.indexQuran }) {
                val surah = SurahLoader.surahs?.firstOrNull { it.index == i.indexQuran }
                if (surah == null) continue

                downloadedSizes[surah] = i.downloadSize
            }
        }

        // Registration comes last, so callbacks that use viewAdapter arrive only after it is set.
        DownloadScheduler.listeners.add(this)
    }

    override fun onReset() {

    }

    /**
     * Starts from the full surah list each time, so both narrowing and widening a query work.
     */
    fun applySearchFilter() {

        ayahItems = SurahLoader.surahs!!
        val validSurahs = ArrayList(ayahItems)
        // Leave out surahs known to have nothing downloaded
        validSurahs.removeAll { downloadedSizes[it] == 0L}
        if (ayahItems.size != validSurahs.size) {
            ayahItems = validSurahs
        }
        // Needs the view to exist, so this must run after onCreateView.
        val keyword = requireView().findViewById<SearchView>(R.id.searchView).getQuery().toString()
        if (keyword.isEmpty()) {
            viewAdapter.items = ayahItems
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
            return
        }

        // The local `recitation` here is the language-normalized keyword, not the field; it
        // matches the plain name and is the text parsed as a number.
        val recitation = TextNormalizer.normalizeForLanguage(keyword)
        val arabicKeyword = TextNormalizer.normalizeArabic(keyword)
        val persianKeyword = TextNormalizer.normalizePersian(keyword)
        val englishKeyword = TextNormalizer.normalizeEnglish(keyword)
        val translationKeyword = TextNormalizer.normalizePersian(TextNormalizer.removeApostrophes(keyword))
        // The number is parsed with the default locale's format and is null when the text is not a
        // number; it matches a surah by its number.
        val ayahNumberO = NumberFormat.getInstance().parseIntOrNull(recitation)

        val filteredSurahs = ArrayList<Surah>()
        for (surah in ayahItems) {
            // A surah matches if any clause holds. Because && binds tighter than ||, the keyword
            // clause applies only to queries longer than two characters: "ab" skips it and "abc"
            // checks it.
            if (TextNormalizer.normalizeName(surah.name).contains(recitation)
                || TextNormalizer.normalizePersian(surah.nameFA).contains(persianKeyword)
                || TextNormalizer.normalizeEnglish(surah.nameEN).contains(englishKeyword)
                || TextNormalizer.normalizeArabic(surah.nameAR).contains(arabicKeyword)
                || (ayahNumberO != null && ayahNumberO == surah.number)
                || translationKeyword.length > 2 && surah.keywords.any { it.contains(translationKeyword) }
            ) filteredSurahs.add(surah)
        }

        // ayahItems is replaced along with the adapter items, so callback index lookups keep
        // matching adapter positions.
        ayahItems = filteredSurahs
        viewAdapter.items = filteredSurahs
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
    }


    fun stopAllDownloads() {
        // Removes the recitation's jobs from the scheduler, then redraws every row so each shows
        // its new state.
        DownloadScheduler.removeRecitation(this.recitation)
        view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.notifyDataSetChanged()
    }

    /**
     * The recitation job is queued before any size check, so it is added even when all audio is
     * already present.
     */
    fun downloadAllAyahs() {
        DownloadScheduler.enqueue(DownloadScheduler.RecitationJob(recitation), null)

        val totalSize = runCatching {
            ContentManager.getRecitationSize(recitation, null, recitationAyahs, false, false)
        }.getOrNull()

        // When the whole recitation is complete, only the list is refreshed and no part jobs are
        // queued.
        if (totalSize != null && totalSize.isComplete()) {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
            return
        }

        // The loop uses all loaded surahs, not the filtered list, so an active search does not
        // limit download-all.
        for (surah in SurahLoader.surahs!!) {
            // A failed size lookup does not skip the surah; it is queued with a null size.
            val surahSize = runCatching {
                ContentManager.getRecitationSize(recitation, surah, null, false, false)
            }.getOrNull()
            if (surahSize != null && surahSize.isComplete()) {
                continue
            }

            val job = DownloadScheduler.AudioPartJob(surah, recitation)
            DownloadScheduler.enqueue(job, surahSize)
        }

        // The setting is recorded only after any needed parts have been queued.
        SettingsManager.Download.setInitialDownloadAccepted(true)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
    }

    /**
     * The adapter reads the fragment's fields directly and acts as the DownloadListener for every
     * row it binds.
     */
    inner class DownloadListAdapter(var items: List<Surah>, context: Context?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DownloadListener {

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemId(position: Int): Long {
            val surah = items.getOrNull(position)
            return surah?.index?.toLong() ?: items[position].let { -1L }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // Inflate the view using the passed in parent context and the associated XML layout
            val view = inflater.inflate(R.layout.ayah_container_download_list_item, parent, false)
            // Return a new viewholder with that view
            return DownloadViewHolder(view)
        }

        /**
         * Each bind shows the current progress at once and then starts a size computation on runQ;
         * the result comes back through ResultDispatchAction and ResultHandler for this surah.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as DownloadViewHolder
            val surah = items[position]
            viewHolder.bindPart(DownloadScheduler.AudioPartJob(surah, recitation))
            viewHolder.bind(getDownloadProgress(surah))
            viewHolder.listener = this

            val resultListener = ResultHandler(viewHolder, this, surah)
            ContentManager.computeRecitationSizeAsync(this@DownloadManagerListFragment.recitation, surah, this@DownloadManagerListFragment.recitationAyahs, false, false, runQ, ResultDispatchAction(this, this@DownloadManagerListFragment, surah, resultListener))
        }

        fun getDownloadProgress(ayahContainer: AyahGroup): DownloadProgress {
            // The key is built from the group's uniqueId and the recitation id, and it must match
            // how the scheduler stores its job entries.
            val downloadJob = DownloadScheduler.jobInfos["AyahContainer-${ayahContainer.uniqueId}-Recitation-${recitation.id}"]
            if (downloadJob != null) return downloadJob

            // Lookup order: live scheduler job, then the last reported progress, then the stored
            // size, then 0. A surah found in none of these shows DownloadProgress(0).
            return downloadProgress[ayahContainer] ?: downloadedSizes[ayahContainer]?.let {
                DownloadProgress(it)
            } ?: return DownloadProgress(0)
        }

        /**
         * Opens MainActivity in play mode for the row's recitation; the surah id is added only
         * when the part is a Surah.
         */
        override fun onPartSelected(holder: DownloadViewHolder, part: DownloadScheduler.AudioPartJob) {
            val intent = Intent(requireActivity(), MainActivity::class.java)
            intent.putExtra("PlayAudioPart", true)
            intent.putExtra("RECITATION_ID", part.recitation.id)
            val ayahContainer = part.ayahContainer
            if (ayahContainer is app.quran.Surah) {
                intent.putExtra("net.cyteria.quran_persian.SurahId", ayahContainer.index)
            }
            // CLEAR_TOP brings back an existing MainActivity instead of stacking a new one;
            // NEW_TASK is also set.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }

        /**
         * Handles only the timing check shown here: when timing data is missing, or the check
         * fails, a recitation job is queued to fetch it.
         */
        override fun onPartDownload(holder: DownloadViewHolder, part: DownloadScheduler.AudioPartJob) {
            // Checked once per fragment: fetch the timing data first if it is missing
            if (canDownload == null) {
                var canDownload = runCatching { ContentManager.isTimingDownloaded(part.recitation, true) }.getOrNull() ?: false
                this@DownloadManagerListFragment.canDownload = canDownload
                if (!canDownload) {
                    val timingJob = DownloadScheduler.RecitationJob(part.recitation)
                    DownloadScheduler.enqueue(timingJob, null)
                }
            }
        }

        override fun onPartDelete(holder: DownloadViewHolder, part: DownloadScheduler.AudioPartJob) {
            // If the size lookup throws, no dialog appears and the tap does nothing.
            val downloadSize = runCatching {
                ContentManager.getRecitationSize(part.recitation, part.ayahContainer, null, false, false)
            }.getOrNull() ?: return
            val recitationSize = "\u200E" + ResourceUtils.formatFileSize(downloadSize.downloaded)
            // The cast assumes every row's part holds a Surah, which onBindViewHolder ensures for
            // parts it creates.
            val ayahContainer = part.ayahContainer as Surah
            val alertDialog = ProgressDialogBuilder(requireContext(), R.style.AlertDialogTheme_PositiveDestructive)

            val message = ResourceUtils.getStringFormatted(R.string.DownloadManager_Alert_DeleteSurah_MessageWithNameAndSize, recitationSize, ayahContainer.name)
            alertDialog.setMessage(message)
            val yesText = ResourceUtils.getStringFormatted(R.string.DownloadManager_Alert_DeleteAll_Yes)
            // The delete listener receives the part, its row holder, the fragment and this
            // adapter.
            alertDialog.setPositiveButton(yesText, AudioPartDeleteListener(part, holder, this@DownloadManagerListFragment, this))
            val dontText = ResourceUtils.getStringFormatted(R.string.DownloadManager_Alert_DeleteAll_No)
            alertDialog.setNegativeButton(dontText, DismissClickListener.INSTANCE)

            val alert = alertDialog.create()
            // Outside taps do not close the dialog, so deletion is only confirmed or refused
            // through its buttons.
            alert.setCanceledOnTouchOutside(false)
            alert.styleDialogButtons()
        }
    }

    /** The view by id, as the Java helpers look it up. */
    fun findRecyclerViewById(id: Int): View? = view?.findViewById(id)

    open class DownloadListCompanion
    companion object : DownloadListCompanion()
}
