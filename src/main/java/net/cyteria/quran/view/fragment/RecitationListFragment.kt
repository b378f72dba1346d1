/*
 * Shows every recitation grouped into titled sections in a RecyclerView, in one of two modes: a
 * general download list where tapping a row opens its detail screen, and an initial-download
 * picker where taps toggle a selection that the bottom bar sums and a menu action offers to
 * download. Row sizes come from ContentManager computations run on the fragment's own handler
 * thread, runQ; their results are posted back to the main looper and cached in sizes. The fragment
 * listens to DownloadManager from onActivityCreated until onDestroy. One ExoPlayer plays a single
 * sample at a time, and a timer refreshes the rows while it plays. The two row decorations ask the
 * fragment for a note at the top and free-space text after the last row.
 */
package net.cyteria.quran.view.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.os.Process
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.kaopiz.kprogresshud.AppUtils
import androidx.appcompat.app.AlertDialog.Builder as ProgressDialogBuilder
import com.google.android.material.button.MaterialButton
import java.io.IOException
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import app.arabic.BottomDecoration
import app.arabic.TopDecoration
import app.audio.AboutIconClickListener
import app.audio.LocaleFormatter
import app.audio.RecitationItemListener
import app.audio.RecitationViewHolder
import app.audio.formatFileSize
import app.audio.getStringFormatted as resStr
import app.audio.resolveThemeColor
import app.model.Language
import app.ui.DialogDismissListener.OPEN_INSTANCE as CancelDialogListener
import app.ui.DialogDismissListener.OPEN_INSTANCE as ErrorDialogListener
import app.ui.DialogDismissListener.OPEN_INSTANCE as PlaybackErrorDialogListener
import app.recitation.Recitation
import app.recitation.Recitation.Kind
import app.ui.DownloadConfirmListener
import app.ui.IndexedTitle
import app.ui.ItemClickBinder
import app.ui.OnItemClickListener
import app.ui.RecitationResultUpdater
import app.ui.ScrollBarConfigTask
import app.ui.ViewValueHolder
import download.DownloadProgress
import net.cyteria.quran.App
import net.cyteria.quran.store.ContentManager
import net.cyteria.quran.store.DownloadManager
import net.cyteria.quran.store.FailureResult
import net.cyteria.quran.store.LanguageManager
import net.cyteria.quran.store.RecitationListener
import net.cyteria.quran.store.RecitationStore
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.SuccessResult
import net.cyteria.quran.view.activity.AppBarActivity
import net.cyteria.quran_persian.R
import ui.recycler.BaseItemAdapter
import ui.recycler.RetryDelegate
import logging.Logger
import decoration.SpacingDecoration

private fun LocaleFormatter.getFreeStorage() = freeStorage
private fun LocaleFormatter.isPersianLocale() = isPersianLocale

/**
 * Serves as the adapter for both row decorations through isHeaderPosition/getHeaderView and
 * isHeaderPosition2/getHeaderView2, and as a DownloadManager listener through the callbacks near
 * the end of the class.
 */
class RecitationListFragment : Fragment(),
    BottomDecoration.BottomAdapter,
    TopDecoration.TopAdapter, RecitationListener {

    lateinit var viewAdapter: RecitationAdapter
    /**
     * Only one player exists at a time: onPlay releases the previous one before building a new
     * one, and onDownload and onDestroy release it and set it back to null.
     */
    var player: ExoPlayer? = null
    /**
     * Created each time the player reaches the ready state, replacing any earlier timer, and
     * cancelled by onDownload and onDestroy.
     */
    var progressTimer: Timer? = null
    /**
     * Index in items of the row whose sample is playing; bindItem draws playback progress only on
     * that row, and onDownload resets it to null.
     */
    var currentPosition: Int? = null

    /**
     * Set from the fragment arguments in onCreate and stays General when there are no arguments or
     * no parcelable under ARG_MODE.
     */
    var listMode: ListMode = ListMode.General

    /**
     * Flat list mixing IndexedTitle headers and Recitation rows, rebuilt in onActivityCreated;
     * playback and download callbacks map a recitation to its row position with indexOf on this
     * list.
     */
    var items: ArrayList<Any> = arrayListOf()
    /**
     * Posts to the HandlerThread started in onCreate; every size computation runs here, and
     * onDestroy quits its looper.
     */
    lateinit var runQ: Handler
    val spacingDecoration: SpacingDecoration = SpacingDecoration()
    /**
     * Despite its name, holds the time of the last progress update that onDownloadProgress acted
     * on, so updates closer than 50 ms to it are dropped.
     */
    var lastClickTime = Date()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing or null parcelable keeps the default General mode.
            listMode = it.getParcelable(ARG_MODE) ?: ListMode.General
        }

        // Size computations run on this thread so they stay off the main thread; it lives until
        // onDestroy quits its looper.
        val thread = HandlerThread("RecitationListViewController", Process.THREAD_PRIORITY_URGENT_DISPLAY)
        thread.start()
        runQ = Handler(thread.looper)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.setTitle(resStr(R.string.Settings_Items_Downloads))

        setHasOptionsMenu(true)
        items = arrayListOf()
        // Sorting by kind and then style puts each section's recitations next to each other, which
        // the grouping loop below needs to emit each section only once.
        val sorted = RecitationStore.allRecitations.sortedWith(compareBy({ it.kind }, { it.style }))

        var recitations = sorted
        if (listMode == ListMode.InitialDownload) {
            // The initial-download picker leaves out Tafsir recitations.
            recitations = sorted.filter { it.kind != Kind.Tafsir }

            // The start button is wired only in picker mode; it stays hidden until updateBottomBar
            // sees a selection.
            startDownloadButton.setOnClickListener(AboutIconClickListener(this))
        }

        // A new section starts whenever kind or style changes, and the -1 starting values make the
        // first recitation always open one; for example, (Quran,1), (Quran,1), (Translation,1)
        // gives [title 1, r1, r2, title 2, r3].
        var lastKind = -1
        var lastStyle = -1
        var sections = arrayListOf<Recitation>()
        var index = 1


        for (r in recitations) {
            if (r.kind.value != lastKind || r.style.value != lastStyle) {
                // Nothing is emitted on the first change, when no section has been collected yet.
                if (sections.isNotEmpty()) {
                    // The header text comes from the typeMediumKey of the section's last
                    // recitation, and the title index counts up from 1.
                    items.add(IndexedTitle(index, sections.last().typeMediumKey))
                    items.addAll(sections)
                    index++
                }

                sections = arrayListOf()
                lastKind = r.kind.value
                lastStyle = r.style.value
            }
            sections.add(r)
        }
        // The loop emits a section only when the next one starts, so the last section is added
        // here.
        if (sections.isNotEmpty()) {
            items.add(IndexedTitle(index, sections.last().typeMediumKey))
            items.addAll(sections)
        }

        if (listMode == ListMode.InitialDownload) {
            activity?.title = resStr(R.string.RecitationList_InitialDownload_Title)

            // Keeps the picker in its current orientation, allowing only the sensor's flip to the
            // opposite side.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }

        }


        // use a linear layout manager
        val layoutManager = LinearLayoutManager(activity)


        // specify an viewAdapter
        viewAdapter = RecitationAdapter(listMode, activity)
        viewAdapter.setItems(items)
        // Stable ids come from getItemId below: the recitation id for a row, and index times 3333
        // for a title.
        viewAdapter.setHasStableIds(true)

        recyclerView.apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            adapter = viewAdapter
            // With no item animator, the full notifyDataSetChanged refreshes (every 500 ms while a
            // sample plays) redraw rows in place.
            this.itemAnimator = null
            // Both decorations call back into this fragment for their extra views and positions.
            addItemDecoration(TopDecoration(this@RecitationListFragment))
            addItemDecoration(BottomDecoration(this@RecitationListFragment))
            addItemDecoration(spacingDecoration)
        }

        ItemClickBinder.setupItemClicks(this.recyclerView, object : OnItemClickListener {
            override fun onItemClick2(position: Int, view: View?) { view!!
                // A stale position beyond the list gives null and is ignored; taps on section
                // titles fail the Recitation check below.
                val r = viewAdapter.getItems()?.getOrNull(position) ?: return

                if (r is Recitation) {
                    if (listMode == ListMode.InitialDownload) {
                        // Toggles membership in the selection; the tapped row's checkbox is
                        // updated directly instead of rebinding it, and updateBottomBar then
                        // refreshes the bar and the menu.
                        if (selectedItems.contains(r)) {
                            selectedItems.remove(r)
                        } else {
                            selectedItems.add(r)
                        }

                        view.findViewById<CheckBox>(R.id.checkBoxView).isChecked = selectedItems.contains(r)
                        updateBottomBar()
                    } else {
                        // In General mode, a tap opens the download manager screen for that
                        // recitation's id.
                        val intent = Intent(this@RecitationListFragment.activity, AppBarActivity::class.java)
                        intent.putExtra("viewType", AppBarActivity.ViewType.DownloadManagerList as Parcelable)
                        intent.putExtra("RECITATION_ID", r.id)
                        startActivity(intent)
                        activity?.let { with(AppUtils) { it.slideInForward() } }
                    }
                }
            }
        })

        if (listMode != ListMode.InitialDownload) {
            // isHeaderPosition2 reads this flag and hides the top note in General mode once it is
            // set.
            SettingsManager.Download.isDownloadManagerNoteShown = true
        }

        if (listMode == ListMode.InitialDownload) {
            (activity as? AppCompatActivity)?.supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        }

        // Stays registered until onDestroy, even while the view is gone, so the callbacks below
        // check isAdded and isResumed before touching the UI.
        DownloadManager.listeners.add(this)
    }

    override fun onResume() {
        super.onResume()
        // Rebinds rows and the menu on every resume, since downloads may have progressed while the
        // fragment was away.
        refreshUi()

        if (listMode == ListMode.General) {

            val intent = this.activity?.intent
            val requestCode = intent?.extras?.getInt("requestCode")

            // A host intent carrying requestCode 105 asks to confirm stopping all jobs, but only
            // if any are queued; removing the extra and writing the intent back stops a later
            // resume from asking again.
            if (requestCode == 105) {
                if (DownloadManager.hasJobs()) {
                    confirmStopAll()
                }

                intent?.removeExtra("requestCode")
                activity?.intent = intent
            }
        }
    }

    override fun onStop() {

        if (listMode == ListMode.InitialDownload) {
            // In picker mode, RESULT_OK is set on every stop, whether or not a download was
            // started.
            activity?.setResult(Activity.RESULT_OK)
        }

        super.onStop()


    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the sample and its refresh timer, shuts down the size thread and unregisters from
        // DownloadManager, undoing onCreate, onPlay and onActivityCreated.
        player?.stop()
        player?.release()
        player = null
        progressTimer?.cancel()
        progressTimer = null
        runQ.looper.quitSafely()
        DownloadManager.listeners.remove(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_recitation_list, container, false)
    }



    /**
     * Hides the bar and button when nothing is selected; otherwise the label joins the count text
     * with the formatted sum of lengthMs, e.g. two items use the Multiple string with 2.
     */
    fun updateBottomBar() {

        val count = selectedItems.count()

        if (listMode == ListMode.InitialDownload) {
            // Rebuilds the menu so Next appears only while something is selected.
            activity?.invalidateOptionsMenu()
        }

        if (count == 0) {
            bottomView.visibility = View.GONE
            startDownloadButton.visibility = View.GONE

        } else {
            bottomView.visibility = View.VISIBLE
            startDownloadButton.visibility = View.VISIBLE

            val length = selectedItems.sumOf { it.lengthMs }
            // The left-to-right mark keeps the formatted size in reading order inside
            // right-to-left text.
            val lengthText = "\u200E${formatFileSize(length)}"

            val text = if (count == 1) resStr(R.string.RecitationList_Button_Download_Single, count)
            else
                resStr(R.string.RecitationList_Button_Download_Multiple, count)

            startDownloadButton.text = "$text $lengthText"
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Next opens the download confirmation; Stop all asks before clearing the queue.
        if (item.itemId == R.id.action_next) {
            downloadAll()
        } else if (item.itemId == R.id.action_stop_all) {
            confirmStopAll()
        }

        // Returning false leaves the item unconsumed, so the activity still handles items this
        // method ignores, such as home.
        return false
    }

    /**
     * Kept in tap order and used only by the picker; downloadAll takes the first Quran and the
     * first Translation found here.
     */
    var selectedItems: MutableList<Recitation> = mutableListOf()

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is built from scratch each time: Next while the picker has a selection,
        // otherwise Stop all while DownloadManager has jobs, otherwise empty.
        menu.clear()

        if (listMode == ListMode.InitialDownload && selectedItems.isNotEmpty()) {
            inflater.inflate(R.menu.menu_next, menu)
        } else if (DownloadManager.hasJobs()) {
            inflater.inflate(R.menu.menu_stop_all, menu)
        }

    }

    /**
     * The positive button clears every DownloadManager job and then refreshes rows and menu; the
     * negative button has no action of its own.
     */
    fun confirmStopAll() {

        val builder = ProgressDialogBuilder(requireContext(), R.style.AlertDialogTheme_NegativePreferred)
        builder.setMessage(resStr(R.string.DownloadManager_Alert_StopAll_Message))
        builder.setPositiveButton(resStr(R.string.DownloadManager_Alert_DownloadAll_Yes)) { dialog, id ->
            DownloadManager.clearAll()
            refreshUi()
        }
        builder.setNegativeButton(resStr(R.string.DownloadManager_Alert_DownloadAll_No)) { dialog, id ->
        }
        // Create the AlertDialog object
        val dialog = builder.create()


        dialog.setCanceledOnTouchOutside(false)
        with(AppUtils) { dialog.styleDialogButtons() }
    }

    fun downloadAll() {
        // Only the first selected Quran and the first selected Translation name the download in
        // the message.
        val quran = selectedItems.firstOrNull { it.kind == Kind.Quran }
        val translation = selectedItems.firstOrNull { it.kind == Kind.Translation }

        var downloaded = 0L
        var total = 0L
        // Sums downloaded and total bytes over the selection, then subtracts to get what remains;
        // e.g. 10 of 50 and 0 of 30 give 80 − 10 = 70.
        for (r in selectedItems) {
            val size = ContentManager.getRecitationSize(r, null, false, false)
            downloaded += size.downloaded
            total += size.total
        }

        total -= downloaded

        val totalText = "\u200E${formatFileSize(total)}"
        var text = ""

        if (quran != null) {
            text = quran.displayTitle

            // In Arabic the Quran part is built from the type and title keys instead of
            // displayTitle.
            if (LanguageManager.currentLanguage == Language.Arabic) {
                text = "ل${quran.typeMediumKey} القارئ ${quran.titleMediumKey}"
            }
        }

        if (translation != null) {
            // The two titles are joined with And only when exactly two items are chosen and one is
            // a Quran; otherwise the translation title replaces the text.
            text = if (selectedItems.size == 2 && quran != null) {
                resStr(R.string.And, text, translation.displayTitle)
            } else {
                translation.displayTitle
            }
        }

        val view = view?.findViewById<RecyclerView>(R.id.recyclerView)
        view?.adapter?.notifyDataSetChanged()

        val freeStorage = LocaleFormatter.getFreeStorage()
        var freeText = formatFileSize(freeStorage)
        freeText = "\u200E$freeText"
        var message = resStr(R.string.DownloadManager_Alert_DownloadAll_Message, "$text", totalText)
        val infoMessage = "\n${resStr(R.string.DownloadManager_Alert_DownloadAll_MessageInfo, freeText)}"

        // The named message stays only for at most two items with at most one Quran and at most
        // one Translation; two translations, two Qurans or three or more items use Message2, which
        // gives only the size.
        when {
            selectedItems.size <= 2 -> when {
                selectedItems.filter { it.kind == Kind.Quran }.count() <= 1 -> {
                    if (selectedItems.filter { it.kind == Kind.Translation }.count() > 1) {
                        message = resStr(R.string.DownloadManager_Alert_DownloadAll_Message2, "$totalText")
                    }
                }
                else -> {
                    message = resStr(R.string.DownloadManager_Alert_DownloadAll_Message2, "$totalText")
                }
            }
            else -> {
                message = resStr(R.string.DownloadManager_Alert_DownloadAll_Message2, "$totalText")
            }
        }

        val builder = ProgressDialogBuilder(requireContext(), R.style.AlertDialogTheme)

        builder.setTitle(resStr(R.string.DownloadManager_Alert_DownloadAll_Title))
        builder.setMessage(message + "\n" + infoMessage)
        // The confirm listener receives the free space, the remaining bytes, this fragment, the
        // selection and the first Quran recitation.
        builder.setPositiveButton(resStr(R.string.DownloadManager_Alert_DownloadAll_Yes),
            DownloadConfirmListener(
                freeStorage,
                total,
                this,
                selectedItems,
                quran
            )
        )
        builder.setNegativeButton(resStr(R.string.DownloadManager_Alert_DownloadAll_No), CancelDialogListener)
        // Create the AlertDialog object
        val dialog = builder.create()

        dialog.setCanceledOnTouchOutside(false)

        with(AppUtils) { dialog.styleDialogButtons() }
    }

    /**
     * An inner class, so it reads and changes the fragment's player, currentPosition, sizes and
     * runQ directly; its listMode is its own copy, set at construction.
     */
    inner class RecitationAdapter(var listMode: ListMode, val context: Context?): BaseItemAdapter<Any>(), RetryDelegate, RecitationItemListener {

        /**
         * Each title row's view, keyed by the adapter position it was last bound at.
         */
        val headerViews = mutableMapOf<Int, View>()
        val bindState get() = listMode

        /**
         * 1110 marks section title rows; createViewHolder matches the same number to inflate the
         * header layout.
         */
        override fun getContentViewType(): Int {
            return 1110
        }

        override fun getHeaderLayoutId(): Int {
            return R.layout.header_download_item


        }

        override fun getRetryViewType(): Int? {
            return null
        }

        override fun isRetryType(position: Int): Boolean {
            return false
        }

        override fun bindRetry(item: Any, position: Int, holder: RecyclerView.ViewHolder) {
        }

        /**
         * Here "content" means the IndexedTitle header rows; every other row is bound by bindItem.
         */
        override fun isContentType(position: Int): Boolean {
            return items!![position] is IndexedTitle
        }

        override fun bindContent(item: Any, position: Int, holder: RecyclerView.ViewHolder) {
            val headerHolder = holder as ViewValueHolder
            if (item is IndexedTitle) {

                // English headers use 14 sp, and every other language uses 16 sp.
                val textSize = if (LanguageManager.currentLanguage == Language.English) 14 else 16

                holder.itemView.layoutDirection = if (LocaleFormatter.isPersianLocale()) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
                val titleView = holder.itemView.findViewById<TextView>(R.id.title)
                titleView?.text = item.title
                // The holder keeps the shown title as its value, or an empty string when the
                // layout has no title view.
                headerHolder.value = titleView?.text ?: ""
                titleView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat())
                val titleView1 = holder.itemView.findViewById<TextView>(R.id.title1)
                val titleView2 = holder.itemView.findViewById<TextView>(R.id.title2)
                titleView1?.visibility = View.VISIBLE
                titleView2?.visibility = View.VISIBLE


                // The Sample and Size column labels appear only in the picker.
                if (listMode != ListMode.InitialDownload) {
                    titleView1?.visibility = View.GONE
                    titleView2?.visibility = View.GONE
                }

                titleView1?.text = resStr(R.string.RecitationList_Header_Sample)
                titleView2?.text = resStr(R.string.RecitationList_Header_Size)

                titleView1?.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat())
                titleView2?.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat())

                headerViews[position] = holder.itemView
            }
        }

        override fun bindItem(item: Any, position: Int, holder: RecyclerView.ViewHolder) {
            val recitationHolder = holder as? RecitationViewHolder ?: return

            val recitation = item as? Recitation ?: return

            // A recitation with id 0 gets every recitation currently in the adapter; all others
            // get null.
            if (recitation.id == 0) {
                recitationHolder.recitations = getItems()?.filterIsInstance<Recitation>()
            } else {
                recitationHolder.recitations = null
            }

            recitationHolder.recitation = recitation
            recitationHolder.listener = this

            // In picker mode, progress is reset on each bind and then drawn only for the row at
            // currentPosition; e.g. 15000 ms played of 60000 gives 0.25.
            if (listMode == ListMode.InitialDownload) {
                recitationHolder.checkBox.visibility = View.VISIBLE

                if (recitation != null) {
                    recitationHolder.backgroundView.setBackgroundColor(Color.TRANSPARENT)
                } else {
                    recitationHolder.backgroundView.setBackgroundColor(
                        resolveThemeColor(recitationHolder.backgroundView.context, R.attr.colorCellSelected)
                    )
                }

                recitationHolder.setProgress(0f)
                recitationHolder.updateDownloadActive(false)

                val activeIndex = currentPosition
                if (activeIndex != null && player != null && position == activeIndex) {
                    val value = player?.currentPosition?.toFloat() ?: 0F
                    val max = player?.duration?.toFloat() ?: 0F
                    recitationHolder.setProgress(value / max)
                    recitationHolder.updateDownloadActive(true)

                    // A paused player leaves the row showing its progress, but paused.
                    if (player?.isPlaying == false) {
                        recitationHolder.downloadProgress.pause()
                    }
                }

                if (recitation.kind == Kind.Translation) {
                    recitationHolder.showAltTitle = true
                }

                recitationHolder.checkBox.isChecked = this@RecitationListFragment.selectedItems.contains(recitation)

            } else {

                // General mode shimmers rows that DownloadManager is downloading or has waiting,
                // and shows the cached size, or a fresh DownloadProgress from lengthMs until a
                // computed size arrives.
                if (DownloadManager.hasActiveRecitation(recitation) || DownloadManager.hasWaitingRecitation(recitation)) {
                    recitationHolder.shimmerView.visibility = View.VISIBLE
                    recitationHolder.shimmerView.startShimmer()
                } else {
                    recitationHolder.shimmerView.visibility = View.GONE
                    recitationHolder.shimmerView.stopShimmer()
                }

                recitationHolder.progressInfo = sizes[recitation] ?: DownloadProgress(recitation.lengthMs)
            }

            // Reset on every bind because holders are reused; translations and special cases then
            // switch the alternate title back on.
            recitationHolder.showAltTitle = false
            recitationHolder.showFullName = false

            if (recitation.kind == Kind.Translation || recitation.isSpecialCase()) {
                recitationHolder.showAltTitle = true
            }

            recitationHolder.bind(listMode)


            recitationHolder.dividerView.visibility = View.VISIBLE
            // The top divider shows only on the first row. A header just above (position − 1)
            // hides it, and a header just below (position + 1) hides the bottom divider, so each
            // section's last row has no bottom line.
            recitationHolder.dividerTopView.visibility = if (position == 0) View.VISIBLE else View.GONE

            val nextItem = getItems()?.getOrNull(position - 1)
            val prevItem = getItems()?.getOrNull(position + 1)

            if (nextItem != null && nextItem !is Recitation) {
                recitationHolder.dividerTopView.visibility = View.GONE
            }

            if (prevItem != null && prevItem !is Recitation) {
                recitationHolder.dividerView.visibility = View.GONE
            }

            // Sizes are computed only in General mode, and the picker binds stop here.
            if (listMode != ListMode.General) return

            // Compute the size of the recitation
            ContentManager.computeRecitationSizeAsync(recitation, null, false, false, runQ) {
                if (it is SuccessResult) {
                    Handler(Looper.getMainLooper()).post(RecitationResultUpdater(this@RecitationListFragment, recitation, it, recitationHolder, this@RecitationAdapter))
                }
                else if (it is FailureResult) {
                    Logger.instance.d(it.reason.toString())
                }
            }
        }

        override fun createItemViewHolder(inflater: LayoutInflater, viewType: Int, parent: ViewGroup): RecyclerView.ViewHolder {
            val view = inflater.inflate(R.layout.recitation_list_item, parent, false)
            return RecitationViewHolder(view)
        }

        override fun createViewHolder(inflater: LayoutInflater, viewType: Int, parent: ViewGroup): RecyclerView.ViewHolder? {
            // Title rows get a ViewValueHolder, and other unknown types fall back to
            // RetryDelegate's default.
            if (viewType == 1110) {
                val view = inflater.inflate(R.layout.header_download_item, parent, false)
                return ViewValueHolder(view)
            }
            return super<RetryDelegate>.createViewHolder(inflater, viewType, parent)
        }

        /**
         * Title ids are index × 3333, e.g. title 2 gives 6666. They stay distinct from row ids
         * only while no recitation id equals such a multiple, and any other item gets −1.
         */
        override fun getItemId(position: Int): Long {
            val item = getItems()?.getOrNull(position)
            if (item != null) {
                if (item is Recitation) {
                    return item.id.toLong()
                }
                if (item is IndexedTitle) {
                    return (item.index * 3333).toLong()
                }
            }
            getItems()?.getOrNull(position)?.hashCode()
            return -1L
        }

        /**
         * Replaces any playing sample with a new player on the main looper and marks this
         * recitation's row as playing.
         */
        override fun onPlay(itemHolder: RecitationViewHolder, recitation: Recitation) {
            if (player != null) {
                player?.stop()
                player?.release()
                player = null
            }

            val playerBuilder =
                ExoPlayer.Builder(App.appContext).setLooper(Looper.getMainLooper())

            player = playerBuilder.build()

            try {

                val defaultDataSourceFactory = DefaultDataSource.Factory(App.appContext)
                // The sample comes from sample/ with the id zero-padded to six digits, e.g. id 42
                // gives sample/000042.mp3.
                val filename = String.format(Locale.ROOT, "%06d.mp3", recitation.id)
                // The sample comes from the local mirror when the settings name one.
                val uri = Uri.parse((if (ContentManager.localMirrorEnabled) ContentManager.localMirror else "https://dl1.audio.example/quran/") + "sample/$filename")

                val extractorsFactory = DefaultExtractorsFactory()
                // Index seeking makes the MP3 extractor build a seek index as it reads, instead of
                // estimating positions from the bitrate.
                extractorsFactory.setMp3ExtractorFlags(Mp3Extractor.FLAG_ENABLE_INDEX_SEEKING)

                val mediaItem = MediaItem.fromUri(uri)
                val mediaSource: MediaSource = ProgressiveMediaSource.Factory(defaultDataSourceFactory, extractorsFactory).createMediaSource(
                    mediaItem)

                player?.setMediaSource(mediaSource)


                player?.prepare()
                player?.playWhenReady = true


                // The old timer stops at once, and a new one starts only when this player becomes
                // ready.
                progressTimer?.cancel()

                player?.addListener(object: Player.Listener {
                    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

                        // On each ready state the timer restarts: after 100 ms, then every 500 ms,
                        // it posts a row refresh to the main looper, because TimerTask runs on the
                        // timer's own thread.
                        if (playbackState == Player.STATE_READY) {
                            progressTimer?.cancel()
                            progressTimer = Timer()
                            val task: TimerTask = object : TimerTask() {
                                override fun run() {
                                    Handler(Looper.getMainLooper()).post(RefreshAdapterRunnable(this@RecitationAdapter))
                                }
                            }

                            progressTimer?.schedule(task, 100, 500L)
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        // The network message replaces the generic one when ContentManager reports
                        // no connection.
                        var message = resStr(R.string.Main_Alert_DownloadFailed_Error)

                        if (!ContentManager.isNetworkConnected()) {
                            message = resStr(R.string.Main_Alert_DownloadFailed_NetworkReachability)
                        }

                        context?.let {
                            // The dialog is skipped when the adapter's context is a finishing
                            // activity.
                            if ((it as? Activity)?.isFinishing != true) {
                                val alertBuilder =
                                    ProgressDialogBuilder(it, R.style.AlertDialogTheme)
                                alertBuilder.setMessage(message)

                                // Add the buttons
                                alertBuilder.setPositiveButton(resStr(R.string.Main_Alert_DownloadFailed_OK), PlaybackErrorDialogListener)

                                with(AppUtils) { alertBuilder.create().styleDialogButtons() }
                            }
                        }

                        // Reuses onDownload to release the failed player and clear the playing
                        // row.
                        onDownload(itemHolder, recitation)
                    }
                })

            }
            catch (e: IOException) {
            }


            // currentPosition changes only when the recitation is found in items; otherwise it
            // keeps its old value.
            val index = items?.indexOf(recitation) ?: -1

            if (index >= 0) {
                currentPosition = index
            }

            val view = recyclerView

            val initial = view.scrollBarSize
            val initialDuration = view.scrollBarFadeDuration

            // Hides the scroll bar during the full refresh; ScrollBarConfigTask gets the saved
            // size and fade duration after 500 ms.
            view.scrollBarSize = 0
            view.scrollBarFadeDuration = 0
            view.isVerticalScrollBarEnabled = false

            view.adapter?.notifyDataSetChanged()

            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed(
                ScrollBarConfigTask(this@RecitationListFragment, initial, initialDuration, 0),
                500)

        }

        /**
         * Stops any sample, clears the playing row and its timer, then refreshes every row with
         * the same scroll bar hiding as onPlay.
         */
        override fun onDownload(itemHolder: RecitationViewHolder, recitation: Recitation) {
            if (player != null) {
                player?.stop()
                player?.release()
                player = null

                currentPosition = null

                if (progressTimer != null) {
                    progressTimer?.cancel()
                    progressTimer = null
                }
            }

            // Returns early when the fragment has no view, after playback has already been
            // stopped.
            val view = view?.findViewById<RecyclerView>(R.id.recyclerView) ?: return

            val initial = view.scrollBarSize
            val initialDuration = view.scrollBarFadeDuration


            view.scrollBarSize = 0
            view.scrollBarFadeDuration = 0
            view.isVerticalScrollBarEnabled = false

            view.adapter?.notifyDataSetChanged()

            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed(
                ScrollBarConfigTask(this@RecitationListFragment, initial, initialDuration, 1),
                500)
        }
    }

    /**
     * In picker mode the bottom bar is recomputed too; then every row is rebound and the menu is
     * rebuilt.
     */
    fun refreshUi() {

        if (listMode == ListMode.InitialDownload) {
            updateBottomBar()
        }

        val view = view?.findViewById<RecyclerView>(R.id.recyclerView)
        view?.adapter?.notifyDataSetChanged()

        activity?.invalidateOptionsMenu()
    }

    /**
     * Parcelled by name and restored with valueOf, so the int given to each constant is not
     * written into the parcel.
     */
    enum class ListMode(value: Int): Parcelable {
        General(1),
        InitialDownload(2);

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<ListMode> {
            override fun createFromParcel(parcel: Parcel): ListMode {
                return valueOf(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<ListMode?> {
                return arrayOfNulls(size)
            }
        }
    }

    fun onDownloadStartedNoop() {
    }

    /**
     * Computed progress per recitation, filled by ProgressResultRunnable and read in bindItem
     * before a new computation returns.
     */
    var sizes = mutableMapOf<Recitation, DownloadProgress>()

    override fun onDownloadStarted(audioPart: DownloadManager.AudioPart) {
    }

    override fun onDownloadFinished(audioPart: DownloadManager.AudioPart) {
    }

    override fun onDownloadCancelled(audioPart: DownloadManager.AudioPart) {
    }

    override fun onDownloadProgress(audioPart: DownloadManager.AudioPart, progress: DownloadProgress) {

        // Progress for recitations not shown in this list is ignored.
        val index = items.indexOf(audioPart.recitation)
        if (!items.contains(audioPart.recitation) || index < 0) {
            return
        }

        if (isAdded && isResumed) {

            // One 50 ms window is shared by all recitations; e.g. updates at 0, 30 and 60 ms act
            // only on those at 0 and 60.
            if (Date().time - lastClickTime.time < 50) {
                return
            }

            lastClickTime = Date()

            val recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerView)
            // Only a row currently on screen is updated; otherwise the update is dropped.
            val viewHolder = recyclerView?.findViewHolderForAdapterPosition(index) as? RecitationViewHolder ?: return
            val recitation = audioPart.recitation

            ContentManager.computeRecitationSizeAsync(audioPart.recitation, null, false, false, runQ) {
                if (it is SuccessResult) {
                    Handler(Looper.getMainLooper()).post {
                        // The holder may have been recycled for another recitation while the size
                        // was computed, so the result is applied only if it still shows the same
                        // one.
                        if (viewHolder.recitation == recitation) {
                            ProgressResultRunnable(viewHolder, it, this@RecitationListFragment).run()
                        }
                    }
                }
                else if (it is FailureResult) {
                    Logger.instance.d(it.reason.toString())
                }
            }
        }
    }

    override fun onAudioError(audioPart: DownloadManager.AudioPart, e: Throwable?) {
        // A dialog appears only without a network connection; other errors are not shown.
        if (isAdded && isResumed && e != null) {
            resStr(R.string.Main_Alert_DownloadFailed_Error)

            if (!ContentManager.isNetworkConnected()) {
                val message = resStr(R.string.Main_Alert_DownloadFailed_NetworkReachability)

                val builder = ProgressDialogBuilder(requireContext(), R.style.AlertDialogTheme)
                builder.setMessage(message)

                // Add the buttons
                builder.setPositiveButton(resStr(R.string.Main_Alert_DownloadFailed_OK), ErrorDialogListener)
                with(AppUtils) { builder.create().styleDialogButtons() }
            }
        }
    }

    /**
     * Gives the bottom decoration a view reporting the free storage, inflated with no parent.
     */
    override fun getHeaderView(adapterPosition: Int): View {
        val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.header_text_view, null)

        val titleView = view.findViewById<TextView>(R.id.title)
        val s1 = LocaleFormatter.getFreeStorage()
        val x = formatFileSize(s1)

        titleView.text = "\n" + resStr(R.string.DownloadManager_Alert_DownloadAll_MessageInfo, "\u200e${x ?: ""}") + "\n"
        return view;
    }

    override fun isHeaderPosition(adapterPosition: Int): Boolean {
        val adapter = view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter!!
        // Marks the last adapter position; it needs the fragment's view to exist because of the
        // non-null assertion.
        return adapterPosition == adapter.itemCount - 1
    }

    override fun getHeaderView2(adapterPosition: Int): View? {
        val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.header_text_view, null)

        val titleView = view.findViewById<TextView>(R.id.title)
        titleView.gravity = Gravity.START
        val message = "\n" + resStr(R.string.RecitationList_NoteLong) + "\n"
        // The picker shows the short note, and General mode shows the long one.
        titleView.text = if (listMode == ListMode.InitialDownload) "\n${resStr(R.string.RecitationList_Note)}\n" else message
        return view;
    }

    override fun isHeaderPosition2(adapterPosition: Int): Boolean {

        // The note sits at position 0 unless General mode has already set
        // isDownloadManagerNoteShown.
        if (listMode == ListMode.General && SettingsManager.Download.isDownloadManagerNoteShown) {
            return false
        }

        return adapterPosition == 0
    }

    override fun onPlaybackCompleted() {
        if (isAdded && isResumed) {
            refreshUi()
        }
    }

    /**
     * Posts the enqueue work to the main looper and finishes the host activity; the runnable runs
     * after this call returns, and it does not touch the fragment.
     */
    fun postAndFinish(items: List<Recitation>) {
        Handler(Looper.getMainLooper()).post(UpdateListRunnable(items))

        activity?.finish()
    }

    override fun onTimingFailed(timing: DownloadManager.RecitationJob, error: Error?) {
    }

    override fun onReset() {
    }

    /**
     * Looks the id up in the fragment's view and returns null when there is no view.
     */
    fun `_$_findCachedViewById`(id: Int): View? = view?.findViewById(id)

    companion object {
        // Argument key under which the ListMode parcelable is read in onCreate.
        private const val ARG_MODE = "param1"
    }
}

// The list's views, looked up in the fragment's view.
private val RecitationListFragment.recyclerView: RecyclerView get() = requireView().findViewById(R.id.recyclerView)
/**
 * requireView throws when the fragment has no view, so these lookups work only between
 * onCreateView and onDestroyView.
 */
private val RecitationListFragment.bottomView: View get() = requireView().findViewById(R.id.bottomView)
private val RecitationListFragment.startDownloadButton: MaterialButton get() = requireView().findViewById(R.id.startDownloadButton)

/**
 * Refreshes the rows while a sample plays, so the playing row's progress moves.
 */
class RefreshAdapterRunnable(private val adapter: RecyclerView.Adapter<*>) : Runnable {
    override fun run() {
        // Rebinds every row, and bindItem then reads the player position for the playing row.
        adapter.notifyDataSetChanged()
    }
}

/**
 * Shows a size result on a row that is still on screen, and keeps it for later binds.
 */
class ProgressResultRunnable(private val holder: RecitationViewHolder, private val result: SuccessResult<DownloadProgress>,
                                      private val fragment: RecitationListFragment) : Runnable {
    override fun run() {
        // Caches the value first so later binds reuse it, then shows it on the holder using the
        // fragment's current mode.
        fragment.sizes[holder.recitation] = result.value
        holder.progressInfo = result.value
        holder.bind(fragment.listMode)
    }
}

/**
 * Starts the initial download of the chosen recitations: each one's timing, then every surah
 * not yet complete. The list is kept as the recitations being downloaded, whose progress the
 * reader shows.
 */
class UpdateListRunnable(private val items: List<Recitation>) : Runnable {
    override fun run() {
        // Sets the active list before enqueuing, then queues each recitation's RecitationJob and
        // then an AudioPart for each surah that is not complete; e.g. three surahs with only the
        // second complete queue the job plus the first and third.
        DownloadManager.activeRecitations = items.toMutableList()
        for (recitation in items) {
            DownloadManager.enqueue(DownloadManager.RecitationJob(recitation), null)
            for (surah in net.cyteria.quran.store.SurahLoader.surahs) {
                val size = ContentManager.getRecitationSize(recitation, surah, false, false)
                if (!size.isComplete()) DownloadManager.enqueue(DownloadManager.AudioPart(surah, recitation), size)
            }
        }
    }
}
