/*
 * Shows one of three saved lists, chosen by the BookmarkListType argument, and lets the user open,
 * delete or reorder their entries. Ayah bookmarks and notes go in recyclerView through
 * viewAdapter. Tafsir bookmarks or surah favourites go in recyclerView2 through viewAdapter2.
 * Whichever container is visible decides which adapter, list and delete path every click, delete
 * and header call uses. Data comes from BookmarkStore and NoteStore through loadItems; broadcasts
 * and a day change only set dataChanged, and onResume does the reload. The companion maps carry
 * scroll positions and the selected segment from onStop of one instance to onActivityCreated of
 * the next.
 */
package net.cyteria.quran.view.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.SQLException
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import android.view.MotionEvent
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import android.widget.FrameLayout
import app.ui.BookmarksClearTask
import app.ui.ClearAyahBookmarksAction
import app.ui.ClearBookmarksTask
import app.ui.ClearNotesTask
import app.ui.ClearTafsirBookmarksAction
import app.ui.IndexListAdapter
import app.ui.IndexPositionUpdater
import app.ui.ItemClickBinder
import app.ui.ItemClickListener2
import index.ItemReorderListener
import app.ui.TouchScrollListener as ItemTouchInterceptor
import app.ui.OnItemLongClickListener
import app.ui.SegmentSetup
import app.ui.TouchScrollListener
import app.ui.ayah
import app.ui.getAppContext
import app.ui.loadFontFromPath
import app.arabic.TopDecoration as HeaderItemDecoration
import app.arabic.SwipeCallback as SwipeDragCallback
import app.logging.Logger as LogUtils
import app.model.Bookmark
import app.model.BookmarkTafsir
import app.model.BookmarkType
import app.model.Favourite
import app.model.ParcelableTafsirNote
import net.cyteria.quran.App
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.BookmarkStore
import net.cyteria.quran.store.NoteStore
import net.cyteria.quran.store.QuranDatabaseHolder.UserDataDbHelper
import net.cyteria.quran.thirdparty.SegmentedButton
import net.cyteria.quran.view.activity.IndexActivity
import net.cyteria.quran.view.activity.TafsirActivity
import net.cyteria.quran_persian.R
import app.quran.Ayah
import ui.recycler.EmptyViewObserver
import net.cyteria.quran.store.SurahLoader
import text.asQuoted
import app.audio.BookmarkNotifications
import app.audio.LocaleFormatter
import app.audio.ResourceFunctions as ResourceUtils
import java.util.Date

/**
 * Gives call syntax to the formatter's isPersianLocale flag, so both mirroring sites read the same
 * property as LocaleFormatter.isPersianLocale().
 */
private fun LocaleFormatter.isPersianLocale() = isPersianLocale

/**
 * The fragment is its own listener for item clicks, long clicks, drag moves and header decoration.
 * So every callback from the two adapters, the touch helper and HeaderItemDecoration ends up here
 * and works on the same items/items2 state.
 */
class BookmarkFragment : Fragment(),
    ItemClickListener2,
    ItemReorderListener,
    SwipeDragCallback.SwipeListener,
    HeaderItemDecoration.TopAdapter, app.ui.OnItemClickListener,
    OnItemLongClickListener {

    /**
     * Set by the receiver or by onResume when the last load was not today. onResume reloads once
     * while it is true, then clears it.
     */
    private var dataChanged = false
    /**
     * Holds items for recyclerView. It is created in onActivityCreated after the first loadItems,
     * which is why loadItems checks isInitialized before using it.
     */
    private lateinit var viewAdapter: IndexListAdapter
    /**
     * Holds items2 for recyclerView2. For Favourite it is built with the extra true argument and
     * gets the ItemTouchHelper used for drag reordering.
     */
    private lateinit var viewAdapter2: IndexListAdapter
    /**
     * Non-null exactly while edit mode runs. onItemClick2 uses it to choose between opening an
     * item and toggling its selection, and startEditMode uses it to avoid starting a second action
     * mode.
     */
    private var actionMode: ActionMode? = null
    /**
     * Reset on every loadItems and compared with today in onResume, so a list loaded on an earlier
     * day is reloaded on the next resume.
     */
    private var lastUpdated = Date()
    var listType: BookmarkListType = BookmarkListType.Bookmark
    private var items: List<Any> = emptyList()
    /**
     * Starts as the same empty list as items. In Note mode loadItems never reassigns it, so the
     * secondary adapter stays empty.
     */
    private var items2: List<Any> = items

    /**
     * Parcels itself by constant name. createFromParcel maps the name back with valueOf, which
     * throws IllegalArgumentException for an unknown name, and the !! throws on a null string.
     */
    enum class BookmarkListType : Parcelable {
        Favourite,
        Bookmark,
        Note;

        override fun describeContents(): Int { return 0 }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
        }

        companion object CREATOR : Parcelable.Creator<BookmarkListType> {
            override fun createFromParcel(parcel: Parcel): BookmarkListType {
                return valueOf(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<BookmarkListType?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Reads the list type written by newInstance. With no arguments, or no parcelable under
     * ARG_PARAM1, the default Bookmark stays in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            listType = it.getParcelable<BookmarkListType>(ARG_PARAM1) ?:
                BookmarkListType.Bookmark
        }
    }

    override fun onResume() {
        // DateUtils.isToday checks against the current calendar day. A list loaded at 23:59 and
        // resumed at 00:01 is treated as changed.
        if(!DateUtils.isToday(lastUpdated.time)) {
            dataChanged = true
        }
        if(dataChanged) {
            loadItems()
            // Only Bookmark and Favourite fill items2, so only they notify the secondary adapter
            // here. Note refreshes just viewAdapter below.
            when(listType) {
                BookmarkListType.Bookmark,
                BookmarkListType.Favourite -> viewAdapter2.notifyDataSetChanged()
                else -> {}
            }
            viewAdapter.notifyDataSetChanged()
            dataChanged = false
        }
        // The pending ayah survives if either its page or its surah matches the current ayah. For
        // example, pending page 5 of surah 2 against current page 6 of surah 2 keeps it. It is
        // dropped only when both differ.
        if(pendingAyah?.page != AyahStore.currentAyah?.page &&
            pendingAyah?.surah != AyahStore.currentAyah?.surah) {
            pendingAyah = null
        }
        super.onResume()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bookmark, container, false)
    }

    /**
     * Replaces any items other fragments put in the menu with this screen's single edit action.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.menu_edit, menu)
    }

    /**
     * The edit item opens edit mode. Every branch returns false, so the selection is always
     * reported as not consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.edit -> {
                startEditMode()
                false
            }
            else -> false
        }
    }

    /**
     * Order matters here. loadItems runs before the adapters exist, so it only fills items and
     * items2. Each adapter is attached before setupRecyclerView, because that method registers the
     * empty-view observer on view.adapter and skips the registration when the adapter is null.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadItems()
        viewAdapter = when(listType) {
            BookmarkListType.Favourite -> { IndexListAdapter(requireActivity()) }
            BookmarkListType.Bookmark -> { IndexListAdapter(requireActivity()) }
            BookmarkListType.Note -> { IndexListAdapter(requireActivity()) }
        }
        viewAdapter2 = when(listType) {
            BookmarkListType.Favourite -> { IndexListAdapter(requireActivity(), true) }
            else -> { IndexListAdapter(requireActivity()) }
        }
        // Bookmark listens for tafsir-bookmark adds and deletes, and Favourite for surah-bookmark
        // adds and deletes. Note registers nothing. The same receiver object is used for every
        // filter.
        if(listType == BookmarkListType.Bookmark) {
            LocalBroadcastManager.getInstance(App.getAppContext()).
            registerReceiver(receiver, IntentFilter(BookmarkNotifications.bookmarkTafsirAddNotification))
            LocalBroadcastManager.getInstance(App.getAppContext()).
            registerReceiver(receiver, IntentFilter(BookmarkNotifications.bookmarkTafsirDeleteNotification))
        }
        if(listType == BookmarkListType.Favourite) {
            LocalBroadcastManager.getInstance(App.getAppContext()).
            registerReceiver(receiver, IntentFilter(BookmarkNotifications.bookmarkSurahAddNotification))
            LocalBroadcastManager.getInstance(App.getAppContext()).
            registerReceiver(receiver, IntentFilter(BookmarkNotifications.bookmarkSurahDeleteNotification))
        }
        viewAdapter.isEditMode = false
        viewAdapter.setItems(items)
        // RecyclerView.Adapter.setHasStableIds throws IllegalStateException once observers are
        // registered. So it must be called before the adapter is set on the RecyclerView and
        // before setupRecyclerView registers the empty-view observer.
        viewAdapter.setHasStableIds(true)
        viewAdapter.itemListener = this
        recyclerView.adapter = viewAdapter
        setupRecyclerView(recyclerView)
        viewAdapter2.isEditMode = false
        viewAdapter2.setItems(items2)
        viewAdapter2.setHasStableIds(true)
        viewAdapter2.itemListener = this
        recyclerView2.adapter = viewAdapter2
        setupRecyclerView(recyclerView2)
        // Favourite opens on its secondary list, the surah favourites, with the primary container
        // hidden.
        if(listType == BookmarkListType.Favourite) {
            recyclerViewContainer2.visibility = View.VISIBLE
            recyclerViewContainer.visibility = View.GONE
        }
        setHasOptionsMenu(true)
        // The segment control is shown only for the two list types that have a second list, and
        // gets the locale font in both its normal and checked states.
        if(listOf(BookmarkListType.Bookmark, BookmarkListType.Favourite).contains(listType)) {
            segmented.visibility = View.VISIBLE
            segmented.setSegmentFont(LocaleFormatter.loadFontFromPath())
            segmented.setSegmentFontChecked(LocaleFormatter.loadFontFromPath())
            segmented.setup(SegmentSetup(this))
        }
        updateStatusView()
        // Scroll state saved by onStop under this list type is applied once and then removed, so a
        // later fresh creation starts at the top.
        listStates[listType]?.let {
            (recyclerView.layoutManager as? LinearLayoutManager)?.onRestoreInstanceState(it)
            listStates.remove(listType)
        }
        listStates2[listType]?.let {
            (recyclerView2.layoutManager as? LinearLayoutManager)?.onRestoreInstanceState(it)
            listStates2.remove(listType)
        }
        // segmentIndexes stores the logical segment position. With three segments in the mirrored
        // layout, a stored 0 selects child 2.
        segmentIndexes[listType]?.let {
            var index = it
            // Segments are laid out in reverse order for this locale
            if(LocaleFormatter.isPersianLocale()) {
                index = segmented.children.count() - 1 - index
            }
            segmented.selectSegment(index)
            segmentIndexes.remove(listType)
        }
        // Drag reordering is wired only to the Favourite secondary list. The helper is stored on
        // the adapter so onTouch can call startDrag on it.
        if(listType == BookmarkListType.Favourite) {
            val touchHelper = ItemTouchHelper(SwipeDragCallback(this))
            touchHelper.attachToRecyclerView(recyclerView2)
            viewAdapter2.itemTouchHelper = touchHelper
        }
    }

    /**
     * Gives each list a vertical layout, dividers, the count header from getHeaderView2, the
     * empty-state view, click binding to this fragment and the touch interceptor.
     */
    private fun setupRecyclerView(view: RecyclerView) {
        val layoutManager = LinearLayoutManager(activity)
        view.setHasFixedSize(true)
        view.layoutManager = layoutManager
        view.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        view.addItemDecoration(HeaderItemDecoration(this))
        view.adapter?.registerAdapterDataObserver(EmptyViewObserver(view, R.layout.layout_no_item))
        ItemClickBinder.attach(view, this)
        // The touch guard (TouchScrollListener) is added through ItemTouchInterceptor.
        view.addOnItemTouchListener(ItemTouchInterceptor())
    }

    /**
     * Pending navigation targets are cleared because edit mode replaces the open-on-click
     * behaviour. The title is set only after actionMode is assigned, since updateActionModeTitle
     * returns early while it is null.
     */
    fun startEditMode() {
        IndexActivity.pendingSubIndex = null
        pendingAyah = null
        viewAdapter.isEditMode = true
        viewAdapter2.isEditMode = true
        viewAdapter.isSelectable = true
        viewAdapter2.isSelectable = true
        if(actionMode == null) {
            actionMode = (requireActivity() as AppCompatActivity)
                .startSupportActionMode(actionModeCallback)
            updateActionModeTitle(ResourceUtils.getStringFormatted(R.string.Index_BarButton_Edit))
            viewAdapter.notifyDataSetChanged()
            viewAdapter2.notifyDataSetChanged()
        }
    }

    /**
     * Deletes the one item at the given position from the visible list. Work is done on a copy,
     * and the row is removed only when its store deletion reports success. The copy then replaces
     * items or items2 and the adapter contents.
     */
    override fun onItemLongClick(position: Int, view: View?) {
        val adapter = if(recyclerViewContainer.visibility == View.VISIBLE) viewAdapter else viewAdapter2
        val item = adapter.getItems()?.getOrNull(position)
        item ?: return
        val clonedItems = (if(recyclerViewContainer.visibility == View.VISIBLE) items else items2).toMutableList()
        if(item is Bookmark) {
            var deleted = false
            // A Bookmark with a null ayahId is not deleted, and its row stays in the list.
            if(item.ayahId != null) {
                deleted = try {
                    UserDataDbHelper.instance.writableDatabase.
                        execSQL("DELETE FROM BookmarkAyah WHERE id = ?", arrayOf(item.ayahId))
                    BookmarkStore.ayahCacheDirty = true
                    LocalBroadcastManager.getInstance(App.getAppContext()).
                    sendBroadcast(Intent(BookmarkNotifications.bookmarkAyahDeleteNotification).
                        also { intent ->
                            intent.putExtra("idAyah", item.idAyah)
                            intent.putExtra("type", 1)
                        })
                    true
                } catch (ex: Exception) {
                    LogUtils.getInstance().d(ex.localizedMessage)
                    false
                }
            }
            if(deleted) {
                clonedItems.removeAt(position)
            }
        } else if(item is Favourite) {
            // BookmarkStore decides success for surah favourites. The row is removed only on a
            // true result.
            val deleteSurahBookmark = BookmarkStore.removeSurahBookmark(item)
            if (deleteSurahBookmark) {
                clonedItems.removeAt(position)
            }
        } else if(item is BookmarkTafsir) {
            var deleted = false
            if(item.key != null) {
                deleted = try {
                    UserDataDbHelper.instance.writableDatabase.
                        execSQL("DELETE FROM BookmarkTafsir WHERE id = ?", arrayOf(item.key))
                    BookmarkStore.tafsirCacheDirty = true
                    val intent = Intent(BookmarkNotifications.bookmarkTafsirDeleteNotification).
                        also { intent ->
                            intent.putExtra("idTafsir", item.idTafsir)
                            intent.putExtra("tagId", item.tagId)
                            intent.putExtra("text", item.text)
                        }
                    LocalBroadcastManager.getInstance(App.getAppContext()).
                    sendBroadcast(intent)
                    true
                } catch (ex: Exception) {
                    LogUtils.getInstance().d(ex.localizedMessage)
                    false
                }
            }
            if(deleted) {
                clonedItems.removeAt(position)
            }
        } else if(item is ParcelableTafsirNote && NoteStore.deleteNote(item)) {
            clonedItems.removeAt(position)
        }
        if(recyclerViewContainer.visibility == View.VISIBLE) items = clonedItems
        else items2 = clonedItems
        adapter.setItems(clonedItems)
        // Clears the selection mark at the removed position so it does not stay on whichever row
        // now occupies that index.
        if(adapter.getSelectedPositions().contains(position)) {
            adapter.toggleSelection(position)
        }
        adapter.notifyDataSetChanged()
        // An emptied list ends edit mode, because nothing is left to select or delete.
        if(clonedItems.size == 0) {
            stopEditMode()
        }
    }

    /**
     * Builds a new header view on each call, showing the visible adapter's item count. The header
     * is visible only above two items: three items show it, two hide it.
     */
    override fun getHeaderView2(position: Int): View? {
        val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val headerView = inflater.inflate(R.layout.header_text_view, null)
        val textView = headerView.findViewById<TextView>(R.id.title)
        val adapter = if(recyclerViewContainer.visibility == View.VISIBLE) viewAdapter else viewAdapter2
        adapter.itemCount.apply {
            textView.text = ResourceUtils.getStringFormatted(R.string.Bookmark_Status_itemsCount, this)
            textView.isVisible = this > 2
        }
        return headerView
    }

    /**
     * Swiping is off for every list, matching swipeFlags returning 0, so onItemSwiped has nothing
     * to handle.
     */
    override fun isItemViewSwipeEnabled(): Boolean {
        return false
    }

    override fun onItemSwiped(position: Int) {

    }

    /**
     * Persists a drag of a surah favourite by rewriting the [index] column of BookmarkSurah.
     * Equal, negative or non-Favourite moves do nothing. The target position plus one gives the
     * stored index, so target 2 becomes index 3, and the item's verse value serves as its current
     * index.
     */
    override fun onItemMove(sourcePosition: Int, targetPosition: Int) {
        if(sourcePosition != targetPosition && sourcePosition >= 0 && targetPosition >= 0) {
            if (listType != BookmarkListType.Favourite) {
                return
            }
            (items2[sourcePosition] as? Favourite)?.let {
                val sourceItem = it
                val newIndex = targetPosition + 1
                var currentIndex = it.verse
                val db = UserDataDbHelper.instance.writableDatabase
                // The run block yields true only when the database was changed and committed. The
                // return@run false exits early when the row already sits at the wanted index.
                val shifted = run {
                    // An equal cached value is checked again. The bookmarks are reindexed and the
                    // stored [index] is read back, and only if it still equals newIndex is the
                    // move skipped.
                    if (currentIndex == newIndex) {
                        // The cached position may be stale: reindex and read the stored one
                        try {
                            BookmarkStore.reindexSurahBookmarks(db)
                        } catch (ignored: Throwable) {
                        }
                        db.rawQuery("SELECT [index] FROM BookmarkSurah WHERE id = ?", arrayOf(sourceItem.key.toString())).
                        use { cursor -> while (cursor.moveToNext()) currentIndex = cursor.getInt(0) }
                        if (currentIndex == newIndex) return@run false
                    }
                    // The bookmark list is read before the transaction, so the shift conditions
                    // compare against the indexes before this move.
                    val surahBookmarks = BookmarkStore.getSurahBookmarks()
                    try {
                        db.beginTransaction()
                        db.execSQL("UPDATE BookmarkSurah SET [index] = ? WHERE id = ?",
                            arrayOf(newIndex, sourceItem.key!!))
                        // Moving up from 5 to 2: the others at indexes 2, 3 and 4 become 3, 4 and
                        // 5. Moving down from 2 to 5: the others at 3, 4 and 5 become 2, 3 and 4,
                        // which leaves the gap at 5 for the moved row.
                        if (currentIndex > newIndex) {
                            surahBookmarks.forEach {
                                if (newIndex <= it.verse && it.verse < currentIndex && it != sourceItem) {
                                    db.execSQL("UPDATE BookmarkSurah SET [index] = ? WHERE id = ?",
                                        arrayOf(it.verse + 1, it.key!!))
                                }
                            }
                        } else {
                            surahBookmarks.forEach {
                                if(currentIndex <= it.verse && it.verse <= newIndex && it != sourceItem) {
                                    db.execSQL("UPDATE BookmarkSurah SET [index] = ? WHERE id = ?",
                                        arrayOf(it.verse - 1, it.key!!))
                                }
                            }
                        }
                        // Reindexing runs inside the same transaction, so a failure there rolls
                        // back the shifts as well. The surah cache flag is set before
                        // getSurahBookmarks is read again below.
                        BookmarkStore.reindexSurahBookmarks(db)
                        BookmarkStore.surahCacheDirty = true
                        db.setTransactionSuccessful()
                        true
                    } catch (ex: SQLException) {
                        LogUtils.getInstance().d(ex.localizedMessage)
                        false
                    } finally {
                        db.endTransaction()
                    }
                }
                // On success the list is reread from the store in its new order. On failure the
                // adapter is reset to the unchanged items2, so the dragged row returns to its old
                // place.
                if(shifted) {
                    val surahBookmarks = BookmarkStore.getSurahBookmarks()
                    items2 = surahBookmarks
                    viewAdapter2.setItems(surahBookmarks)
                    viewAdapter2.notifyDataSetChanged()
                } else {
                    viewAdapter2.setItems(items2)
                    viewAdapter2.notifyDataSetChanged()
                }
            }
        }
    }

    override fun isHeaderPosition2(position: Int): Boolean {
        return position == 0
    }

    /**
     * Long-press dragging is off; onTouch starts drags on ACTION_DOWN instead.
     */
    override fun isLongPressDragEnabled(): Boolean {
        return false
    }

    override fun onItemSelected(viewHolder: RecyclerView.ViewHolder) {

    }

    override fun onItemClear(viewHolder: RecyclerView.ViewHolder) {

    }

    /**
     * Outside edit mode a click opens the item. Tafsir bookmarks start TafsirActivity, and all
     * other types return their extras to the calling activity and finish it. Inside edit mode the
     * click toggles selection instead.
     */
    override fun onItemClick2(position: Int, view: View?) {
        val adapter = if(recyclerViewContainer.visibility == View.VISIBLE) viewAdapter else viewAdapter2
        val item = adapter.getItems()?.getOrNull(position)
        item ?: return
        if(actionMode == null) {
            val intent = Intent()
            if(item is Bookmark) {
                // A Bookmark without an ayah ends the click with no result and no finish.
                val ayah = item.ayah ?: return
                intent.putExtra("net.cyteria.quran_persian.Ayah", ayah)
                intent.putExtra("net.cyteria.quran_persian.BookmarkType", item.type.code)
            } else if(item is BookmarkTafsir) {
                val tafsirActivity = Intent(activity, TafsirActivity::class.java)
                // CLEAR_TOP with SINGLE_TOP sends the request to an existing TafsirActivity on the
                // back stack instead of stacking a new one.
                tafsirActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                tafsirActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                tafsirActivity.putExtra("idBookmark", item.key)
                tafsirActivity.putExtra("idTafsirDB", item.tagType)
                // The ayah id is added only when AyahStore finds a range for this tafsir id and
                // tag type.
                val tafsirRange = AyahStore.getTafsirRange(item.idTafsir, item.tagType)
                tafsirRange?.let {
                    tafsirActivity.putExtra("idAyah", it.fromAyah.id)
                }
                startActivity(tafsirActivity)
                return
            } else if(item is ParcelableTafsirNote) {
                intent.putExtra("net.cyteria.quran_persian.Note", item as Parcelable)
            } else if(item is Favourite) {
                intent.putExtra("net.cyteria.quran_persian.SurahId", item.sura)
                // After 500 ms, pendingAyah becomes the first ayah of the chosen surah, or null if
                // SurahLoader has no such surah. The no-argument Handler uses the calling thread's
                // looper.
                Handler().postDelayed({ pendingAyah = SurahLoader.surahs.firstOrNull { it.number == item.sura }?.ayahs?.firstOrNull() }, 500)
            }
            // The result is set before finish so the caller receives it. IndexPositionUpdater is
            // posted 100 ms later with the clicked position.
            activity?.setResult(Activity.RESULT_OK, intent)
            activity?.finish()
            Handler().postDelayed(IndexPositionUpdater(position), 100)
            return
        }
        adapter.toggleSelection(position)
        // A positive count becomes the plural title, for example one or three selected. Zero
        // passes null, which restores the default edit title.
        val size = adapter.selectionState.selected.size
        updateActionModeTitle(
            if (size > 0) ResourceUtils.getQuantityText(R.plurals.Bookmark_Edit_Selected, size)
            else null
        )
    }

    /**
     * Turns off edit and selection on both adapters, ends the action mode, clears selections and
     * redraws both lists. It is called from onPause, onDestroyActionMode, the long-click delete
     * and the delayed step after a multi-delete, and with no action mode it only resets the
     * adapters.
     */
    fun stopEditMode() {
        viewAdapter.isEditMode = false
        viewAdapter2.isEditMode = false
        viewAdapter.isSelectable = false
        viewAdapter2.isSelectable = false
        actionMode?.finish()
        viewAdapter.clearSelection()
        viewAdapter2.clearSelection()
        actionMode = null
        viewAdapter.notifyDataSetChanged()
        viewAdapter2.notifyDataSetChanged()
    }

    /**
     * Only marks the data as stale. The reload happens in onResume, so broadcasts arriving while
     * the fragment is in the background cost no database reads.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if(listType == BookmarkListType.Bookmark
                && intent.action == BookmarkNotifications.bookmarkTafsirAddNotification) {
                dataChanged = true
                return
            }
            // Tafsir deletes and surah deletes flag a change whatever listType is, while adds
            // count only for their own list type.
            if(intent.action == BookmarkNotifications.bookmarkTafsirDeleteNotification) {
                dataChanged = true
                return
            }
            if((listType == BookmarkListType.Favourite && intent.action == BookmarkNotifications.bookmarkSurahAddNotification)
                || intent.action == BookmarkNotifications.bookmarkSurahDeleteNotification) {
                dataChanged = true
            }
        }
    }

    /**
     * Unregisters the receiver registered in onActivityCreated. Any exception from this call is
     * ignored.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(receiver)
        } catch (ignore: Exception) { }
    }

    /**
     * Edit mode and any selection are dropped whenever the fragment pauses, so a resumed list
     * always starts in normal mode.
     */
    override fun onPause() {
        super.onPause()
        stopEditMode()
    }

    /**
     * Saves the segment in logical order by undoing the locale mirroring, plus both lists' scroll
     * states, keyed by listType. onActivityCreated of the next instance restores them.
     */
    override fun onStop() {
        super.onStop()
        var selectedIndex: Int? = segmented.selectedIndex
        if(selectedIndex != null && LocaleFormatter.isPersianLocale()) {
            selectedIndex = segmented.children.count() - 1 - selectedIndex
        }
        if(selectedIndex != null) {
            segmentIndexes[listType] = selectedIndex
        }
        (recyclerView.layoutManager as? LinearLayoutManager)?.let {
            listStates[listType] = it.onSaveInstanceState()
        }
        (recyclerView2.layoutManager as? LinearLayoutManager)?.let {
            listStates2[listType] = it.onSaveInstanceState()
        }
    }

    /**
     * Fills the empty-state title, description and image with texts for the list type and the
     * visible container. It returns early if the primary container lacks any of the three status
     * views. Note uses only the primary container.
     */
    fun updateStatusView() {
        val statusTitleTextView = recyclerViewContainer.
            findViewById<View>(R.id.statusTitleTextView) as? TextView
        val statusDescriptionTextView = recyclerViewContainer.
            findViewById<View>(R.id.statusDescriptionTextView) as? TextView
        var statusImageView = recyclerViewContainer.
            findViewById<View>(R.id.statusImageView) as? ImageView
        if(statusTitleTextView == null || statusDescriptionTextView == null ||
            statusImageView == null)
            return
        recyclerView.adapter?.itemCount
        when(listType) {
            BookmarkListType.Bookmark -> {
                if(recyclerViewContainer.visibility == View.VISIBLE) {
                    statusTitleTextView.text = ResourceUtils.getStringFormatted(R.string.Bookmark_Status_Bookmark_NoResult_Title)
                    statusDescriptionTextView.text = ResourceUtils.getStringFormatted(R.string.Bookmark_Status_Bookmark_NoResult_Description)
                } else {
                    // For the secondary list the texts go into recyclerViewContainer2's own status
                    // views. statusImageView is repointed there so the shared setImageResource
                    // below sets the right image.
                    recyclerView2.adapter?.itemCount
                    val statusTitleTextView2 = recyclerViewContainer2.
                        findViewById<View>(R.id.statusTitleTextView) as? TextView
                    val statusDescriptionTextView2 = recyclerViewContainer2.
                        findViewById<View>(R.id.statusDescriptionTextView) as? TextView
                    val statusImageView2 = recyclerViewContainer2.
                        findViewById<View>(R.id.statusImageView) as? ImageView
                    statusTitleTextView2?.text = ResourceUtils.getStringFormatted(R.string.Bookmark_Status_BookmarkTafsir_NoResult_Title)
                    statusDescriptionTextView2?.text = ResourceUtils.getStringFormatted(R.string.Bookmark_Status_BookmarkTafsir_NoResult_Description)
                    statusImageView = statusImageView2
                }
                statusImageView?.setImageResource(R.drawable.ic_bookmark_80px)
            }
            BookmarkListType.Favourite -> {
                if(recyclerViewContainer.visibility == View.VISIBLE) {
                    statusTitleTextView.text = ResourceUtils.getStringFormatted(R.string.Bookmark_Status_Favourite_NoResult_Title)
                    statusDescriptionTextView.
                        text = ResourceUtils.getStringFormatted(R.string.Bookmark_Status_Favourite_NoResult_Description,
                            ResourceUtils.getStringFormatted(R.string.ActionSheet_Items_Favourite).asQuoted())
                } else {
                    val statusTitleTextView2 = recyclerViewContainer2.
                        findViewById<View>(R.id.statusTitleTextView) as? TextView
                    val statusDescriptionTextView2 = recyclerViewContainer2.
                        findViewById<View>(R.id.statusDescriptionTextView) as? TextView
                    val statusImageView2 = recyclerViewContainer2.
                        findViewById<View>(R.id.statusImageView) as? ImageView
                    statusTitleTextView2?.text = ResourceUtils.getStringFormatted(R.string.Bookmark_Status_BookmarkSurah_NoResult_Title)
                    statusDescriptionTextView2?.
                        text = ResourceUtils.getStringFormatted(R.string.Bookmark_Status_BookmarkSurah_NoResult_Description,
                            ResourceUtils.getStringFormatted(R.string.ActionSheet_Items_Favourite).asQuoted())
                    statusImageView = statusImageView2
                }
                statusImageView?.setImageResource(R.drawable.ic_star_80px)
            }
            BookmarkListType.Note -> {
                statusTitleTextView.text = ResourceUtils.getStringFormatted(R.string.Bookmark_Status_Note_NoResult_Title)
                statusDescriptionTextView.
                    text = ResourceUtils.getStringFormatted(R.string.Bookmark_Status_Note_NoResult_Description,
                        ResourceUtils.getStringFormatted(R.string.ActionSheet_Items_Note).asQuoted())
                statusImageView.setImageResource(R.drawable.ic_sticky_note_80px)
            }
        }
    }

    /**
     * Does nothing without an action mode. A null text restores the default edit title. The whole
     * title is then recoloured with the theme's colorText and the mode is invalidated so it is
     * redrawn.
     */
    fun updateActionModeTitle(text: CharSequence?) {
        if(actionMode == null) return
        actionMode?.title = text ?: ResourceUtils.getStringFormatted(R.string.Index_BarButton_Edit)
        with(SpannableString(actionMode?.title)) {
            setSpan(ForegroundColorSpan(
                    ResourceUtils.resolveThemeColor(requireContext(), R.attr.colorText)),
                0, this.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            actionMode?.title = this
        }
        actionMode?.invalidate()
    }

    /**
     * Rereads the lists for the current type. Bookmark and Favourite split ayah bookmarks by
     * BookmarkType for items and take tafsir or surah bookmarks for items2. The cast requires each
     * ayah bookmark entry to be a Bookmark; anything else throws ClassCastException.
     */
    fun loadItems() {
        lastUpdated = Date()
        when(listType) {
            BookmarkListType.Bookmark -> {
                items = BookmarkStore.getAyahBookmarks().filter { (it as Bookmark).type == BookmarkType.Bookmark }
                items2 = BookmarkStore.getTafsirBookmarks()
            }
            BookmarkListType.Favourite -> {
                items = BookmarkStore.getAyahBookmarks().filter { (it as Bookmark).type == BookmarkType.Favourite }
                items2 = BookmarkStore.getSurahBookmarks()
            }
            BookmarkListType.Note -> {
                items = NoteStore.getNotes()
            }
        }
        // Adapters are created after the first load
        if(::viewAdapter.isInitialized) {
            viewAdapter.setItems(items)
        }
        if(::viewAdapter2.isInitialized) {
            viewAdapter2.setItems(items2)
        }
        // On the first call from onActivityCreated no adapter is attached yet, so these safe calls
        // skip the notification.
        recyclerView.adapter?.notifyDataSetChanged()
        recyclerView2.adapter?.notifyDataSetChanged()
        updateStatusView()
    }

    /**
     * The other click path enters edit mode first, then toggles the row. So this click both opens
     * the action mode and selects the row.
     */
    override fun onItemClick(position: Int, view: View?) {
        startEditMode()
        val adapter = if(recyclerViewContainer.visibility == View.VISIBLE) viewAdapter else viewAdapter2
        adapter.toggleSelection(position)
        val selectedCount = adapter.selectionState.selected.size
        updateActionModeTitle(
            if (selectedCount > 0) ResourceUtils.getQuantityText(
                R.plurals.Bookmark_Edit_Selected, selectedCount)
            else null
        )
    }

    /**
     * Runs the contextual bar for edit mode: deleting the selected rows, deleting everything after
     * a confirmation, and leaving edit mode when the bar is closed.
     */
    private val actionModeCallback = object : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when(item.itemId) {
                R.id.action_delete ->  {
                    val clonedAdapter = if(recyclerViewContainer.visibility == View.VISIBLE) viewAdapter else viewAdapter2
                    val sourceItems = if(recyclerViewContainer.visibility == View.VISIBLE) items else items2
                    // Positions selected in the visible adapter, used as indexes into the copy of
                    // the matching source list.
                    val checkedItems = clonedAdapter.getSelectedPositions()
                    if(checkedItems.isEmpty()) {
                        // An empty selection only shows a hint and leaves edit mode open.
                        Snackbar.make(view!!,
                            ResourceUtils.getStringFormatted(R.string.Bookmark_Edit_Empty_Description), Snackbar.LENGTH_LONG).
                        show()
                    } else {
                        val sourceCloned = sourceItems.toMutableList()
                        // Walk the selection backwards so earlier removals don't shift later positions
                        var si = checkedItems.size - 1
                        while (si >= 0) {
                            // getOrNull skips a position that no longer exists in the copy, and
                            // such an entry is not deleted.
                            val listItem = sourceCloned.getOrNull(checkedItems[si])
                            if(listItem is Bookmark) {
                                var deleted = false
                                // As with a long click, a Bookmark with a null ayahId stays. Each
                                // row is removed from the copy only after its own delete succeeds,
                                // so a failure leaves that row in place.
                                if(listItem.ayahId != null) {
                                    deleted = try {
                                        UserDataDbHelper.instance.writableDatabase.
                                            execSQL("DELETE FROM BookmarkAyah WHERE id = ?", arrayOf(listItem.ayahId))
                                        BookmarkStore.ayahCacheDirty = true
                                        LocalBroadcastManager.getInstance(App.getAppContext()).
                                            sendBroadcast(Intent(BookmarkNotifications.bookmarkAyahDeleteNotification).
                                                also { intent ->
                                                    intent.putExtra("idAyah", listItem.idAyah)
                                                    intent.putExtra("type", 1)
                                                })
                                        true
                                    } catch (ex: Exception) {
                                        LogUtils.getInstance().d(ex.localizedMessage)
                                        false
                                    }
                                }
                                if(deleted) {
                                    sourceCloned.removeAt(checkedItems[si])
                                }
                            } else if(listItem is Favourite) {
                                val deleteSurahBookmark = BookmarkStore.removeSurahBookmark(listItem)
                                if(deleteSurahBookmark) {
                                    sourceCloned.removeAt(checkedItems[si])
                                }
                            } else if(listItem is BookmarkTafsir) {
                                var deleted = false
                                if(listItem.key != null) {
                                    deleted = try {
                                        UserDataDbHelper.instance.writableDatabase.
                                            execSQL("DELETE FROM BookmarkTafsir WHERE id = ?", arrayOf(listItem.key))
                                        BookmarkStore.tafsirCacheDirty = true
                                        val intent =
                                            Intent(BookmarkNotifications.bookmarkTafsirDeleteNotification).
                                            also { intent ->
                                                intent.putExtra("idTafsir", listItem.idTafsir)
                                                intent.putExtra("tagId", listItem.tagId)
                                                intent.putExtra("text", listItem.text)
                                            }
                                        LocalBroadcastManager.getInstance(App.getAppContext()).
                                            sendBroadcast(intent)
                                        true
                                    } catch (ex: Exception) {
                                        LogUtils.getInstance().d(ex.localizedMessage)
                                        false
                                    }
                                }
                                if(deleted) {
                                    sourceCloned.removeAt(checkedItems[si])
                                }
                            } else if(listItem is ParcelableTafsirNote && NoteStore.deleteNote(listItem)) {
                                sourceCloned.removeAt(checkedItems[si])
                            }
                            si -= 1
                        }
                        // The trimmed copy replaces whichever source list belongs to the visible
                        // container, and that adapter's selection is cleared.
                        if(recyclerViewContainer.visibility == View.VISIBLE)
                            items = sourceCloned
                        else items2 = sourceCloned
                        clonedAdapter.setItems(sourceCloned)
                        clonedAdapter.clearSelection()
                        clonedAdapter.notifyDataSetChanged()
                        // Edit mode is closed 400 ms later on the main looper, after the refreshed
                        // list has been shown.
                        Handler(Looper.getMainLooper()).postDelayed({
                            this@BookmarkFragment.stopEditMode()
                        }, 400)
                    }
                }
                // Picks a display name and a clearing task for the visible list. Each task is
                // called as a plain function, and only after the user confirms in the dialog.
                R.id.action_delete_all -> {
                    var onClickListener: () -> Unit = {}
                    var itemsName = ""
                    when (listType) {
                        BookmarkListType.Favourite -> {
                            if(recyclerViewContainer.visibility == View.VISIBLE) {
                                itemsName = ResourceUtils.getStringFormatted(R.string.Index_Alert_DeleteAll_ItemType_Favourite)
                                onClickListener = ClearAyahBookmarksAction(this@BookmarkFragment)
                            } else {
                                itemsName = ResourceUtils.getStringFormatted(R.string.Index_Alert_DeleteAll_ItemType_BookmarkSurah)
                                onClickListener = ClearBookmarksTask(this@BookmarkFragment)
                            }
                        }
                        BookmarkListType.Bookmark -> {
                            if(recyclerViewContainer.visibility == View.VISIBLE) {
                                itemsName = ResourceUtils.getStringFormatted(R.string.Index_Alert_DeleteAll_ItemType_Bookmark)
                                onClickListener = BookmarksClearTask(this@BookmarkFragment)
                            } else {
                                itemsName = ResourceUtils.getStringFormatted(R.string.Index_Alert_DeleteAll_ItemType_BookmarkTafsir)
                                onClickListener = ClearTafsirBookmarksAction(this@BookmarkFragment)
                            }
                        }
                        BookmarkListType.Note -> {
                            itemsName = ResourceUtils.getStringFormatted(R.string.Index_Alert_DeleteAll_ItemType_Note)
                            onClickListener = ClearNotesTask(this@BookmarkFragment)
                        }
                    }
                    // The positive button runs the chosen task, and the negative button only
                    // dismisses. Closing the dialog does not leave edit mode.
                    val dialogBuilder = MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme_PositiveDestructive)
                    dialogBuilder.setMessage(ResourceUtils.getStringFormatted(R.string.Index_Alert_DeleteAll_Message, itemsName))
                    dialogBuilder.setPositiveButton(ResourceUtils.getStringFormatted(R.string.Index_Alert_DeleteAll_Button_DeleteAll)) { _, _ ->
                        onClickListener()
                    }
                    dialogBuilder.setNegativeButton(ResourceUtils.getStringFormatted(R.string.Index_Alert_DeleteAll_Button_Cancel)) { dialog, _ ->
                        dialog.dismiss()
                    }
                    dialogBuilder.create().show()
                }
                else -> {
                    return false
                }
            }
            return true
        }

        // Inflates the editing menu and tints its first two icons with the theme's red; both items
        // must have icons or the !! throws. When the visible list is empty, both delete actions
        // are removed.
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.menu_editing, menu)
            val icon = menu.getItem(0).icon!!
            // mutate gives this menu its own drawable state, so the colour filter does not change
            // other users of the same icon resource.
            icon.mutate()
            icon.setColorFilter(ResourceUtils.
            resolveThemeColor(requireContext(), R.attr.colorRed), PorterDuff.Mode.SRC_IN)
            val icon1 = menu.getItem(1).icon!!
            icon1.mutate()
            icon1.setColorFilter(ResourceUtils.
            resolveThemeColor(requireContext(), R.attr.colorRed), PorterDuff.Mode.SRC_IN)
            if((if(recyclerViewContainer.visibility == View.VISIBLE) items else items2).isEmpty()) {
                menu.removeItem(R.id.action_delete_all)
                menu.removeItem(R.id.action_delete)
            }
            return true
        }

        // Returning false reports that the menu was not changed on invalidate.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        // Closing the bar by back or the close button leads here, so edit mode ends the same way
        // as any other exit.
        override fun onDestroyActionMode(mode: ActionMode) {
            stopEditMode()
        }

    }

    // The layout's views (they were synthetic properties).
    private val recyclerView get() = requireView().findViewById<RecyclerView>(R.id.recyclerView)
    /**
     * Each access looks the view up again in the fragment's root. requireView throws if called
     * before onCreateView or after the view is destroyed.
     */
    private val recyclerView2 get() = requireView().findViewById<RecyclerView>(R.id.recyclerView2)
    private val recyclerViewContainer get() = requireView().findViewById<FrameLayout>(R.id.recyclerViewContainer)
    private val recyclerViewContainer2 get() = requireView().findViewById<FrameLayout>(R.id.recyclerViewContainer2)
    private val segmented get() = requireView().findViewById<SegmentedButton>(R.id.segmented)

    // Favourites are reordered by dragging their handle up or down; rows are never swiped.
    override fun dragFlags() = ItemTouchHelper.UP or ItemTouchHelper.DOWN

    /**
     * No swipe direction is enabled, which matches isItemViewSwipeEnabled returning false.
     */
    override fun swipeFlags() = 0

    /**
     * A press on a row's handle starts the drag at once; any other action is passed on. Only the
     * Favourite adapter has a touch helper, so on other lists the safe call does nothing but the
     * event is still consumed.
     */
    override fun onTouch(holder: RecyclerView.ViewHolder, v: View, event: MotionEvent): Boolean {
        if (event.actionMasked != MotionEvent.ACTION_DOWN) return false
        viewAdapter2.itemTouchHelper?.startDrag(holder)
        return true
    }

    companion object {
        /**
         * Stores the list type as a parcelable under ARG_PARAM1, which onCreate reads back.
         */
        fun newInstance(param1: BookmarkListType): BookmarkFragment {
            return BookmarkFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_PARAM1, param1)
                }
            }
        }
        /**
         * Shared by every instance. A favourite click sets it after a delay, and startEditMode or
         * onResume clears it.
         */
        var pendingAyah: Ayah? = null
        private const val ARG_PARAM1 = "param1"
        /**
         * Kept in the companion so they outlive a single fragment. Entries are written in onStop
         * per list type and removed once applied in onActivityCreated.
         */
        var segmentIndexes = hashMapOf<BookmarkListType, Int>()
        var listStates = hashMapOf<BookmarkListType, Parcelable?>()
        var listStates2 = hashMapOf<BookmarkListType, Parcelable?>()
    }

}

// The names this fragment uses for the user database and plurals.
private val UserDataDbHelper.instance get() = this
/**
 * Forwards to app.audio.getQuantityText, so this file can call the plural lookup as
 * ResourceUtils.getQuantityText.
 */
private fun ResourceUtils.getQuantityText(id: Int, quantity: Int) = app.audio.getQuantityText(id, quantity)
