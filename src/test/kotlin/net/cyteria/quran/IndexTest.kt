/*
 * Robolectric tests for the index screen opened from the reader. They cover a surah pick that
 * returns a result and moves the reader's pager, the star and name filter of the surah list, the
 * tab chosen after a stale visit, the daily ayah list, and clearing bookmarks. openIndex launches
 * the reader, records the intent from openIndexActivity and builds IndexActivity from it. layout
 * forces a measure and layout pass so list rows exist, and idle drains the main looper after each
 * action. State outlives a test in stores such as BookmarkStore and in IndexActivity.lastStopTime,
 * which the favourites test resets itself.
 */
package net.cyteria.quran

import android.app.Activity
import android.content.DialogInterface
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.core.view.children
import app.model.Bookmark
import app.model.BookmarkType
import app.ui.IndexListAdapter
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.view.fragment.BookmarkFragment
import org.robolectric.shadows.ShadowDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.ui.SurahAdapter
import app.ui.SurahListFragment
import net.cyteria.quran.store.BookmarkStore
import net.cyteria.quran.store.DailyAyahRepository
import net.cyteria.quran.store.SurahLoader
import net.cyteria.quran.view.activity.IndexActivity
import net.cyteria.quran.view.activity.MainActivity
import net.cyteria.quran_persian.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class IndexTest {

    /**
     * Runs every task already queued on the paused main looper, so posted fragment transactions
     * and adapter updates finish before the next step reads the views.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Launcher → splash → the reader → its index button → the index. */
    private fun openIndex(): Pair<MainActivity, IndexActivity> {
        val main = startReader()
        // Under Robolectric the launch is only recorded, so the index is built by hand from the
        // intent that nextStartedActivity returns.
        main.openIndexActivity(0, 0)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(IndexActivity::class.java.name, started.component!!.className)
        // setup drives create, start and resume, and visible attaches the window so the views can
        // be measured and clicked.
        val index = Robolectric.buildActivity(IndexActivity::class.java, started).setup().visible().get()
        idle()
        return main to index
    }

    /**
     * first() throws if no SurahListFragment is attached yet, so it is only called after openIndex
     * has idled.
     */
    private fun surahList(index: IndexActivity) =
        index.supportFragmentManager.fragments.filterIsInstance<SurahListFragment>().first()

    /**
     * Robolectric runs no layout pass on its own, so a RecyclerView has no child rows until it is
     * measured. The exact 1080 by 4000 size is tall enough to bind the early rows that surahRow
     * looks for.
     */
    private fun layout(list: RecyclerView) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        idle()
    }

    /** The row showing the surah with this number, as laid out in the list. */
    private fun surahRow(list: RecyclerView, number: Int): View = (0 until list.childCount).map { list.getChildAt(it) }
        .first { (list.getChildViewHolder(it) as? SurahAdapter.SurahViewHolder)?.surah?.number == number }

    @Test
    fun pickingTheSecondSurahOpensItsFirstPageInTheReader() {
        val (main, index) = openIndex()
        val list = surahList(index).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        layout(list)
        surahRow(list, 2).performClick()
        // A pick in the list finishes the index at once instead of leaving it open.
        assertTrue(index.isFinishing)
        val result = shadowOf(index).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(index).resultCode)
        // Hands the index's result intent to the reader's result handling, as if Android returned
        // it from IndexActivity.
        shadowOf(main).receiveResult(Intent().setClassName(main, IndexActivity::class.java.name), Activity.RESULT_OK, result)
        // Advances looper time by two seconds so that delayed tasks also run before the pager is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val surah2 = SurahLoader.surahs.first { it.number == 2 }
        // Pager positions are zero-based against one-based page indexes: if surah 2 opened on page
        // 2, currentItem would be 1.
        assertEquals(surah2.ayahs.first().page!!.index, main.findViewById<ViewPager2>(R.id.viewPager).currentItem + 1)
    }

    @Test
    fun theFavouritesActionOpensTheFavouritesTabAnHourAfterTheIndexWasLastLeft() {
        val main = startReader()
        // 2 * 60 * 60 * 1000 = 7,200,000 ms, a stop time two hours back and so past the hour named
        // in the test.
        IndexActivity.lastStopTime = Date(Date().time - 2 * 60 * 60 * 1000)
        main.openIndexActivity(2, null)
        val index = Robolectric.buildActivity(IndexActivity::class.java, shadowOf(main).nextStartedActivity).setup().visible().get()
        idle()
        assertEquals(2, index.findViewById<ViewPager2>(R.id.viewPager).currentItem)
        // The field is static, so it is cleared to keep it out of the other tests.
        IndexActivity.lastStopTime = null
    }

    @Test
    fun theStarMakesASurahAFavourite() {
        val (_, index) = openIndex()
        val list = surahList(index).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        layout(list)
        val surah3 = SurahLoader.surahs.first { it.number == 3 }
        // Precondition: surah 3 is not yet a favourite, so the click below is what adds it.
        assertFalse(BookmarkStore.isSurahBookmarked(surah3))
        surahRow(list, 3).findViewById<ImageButton>(R.id.favoriteButton).performClick()
        assertTrue(BookmarkStore.isSurahBookmarked(surah3))
    }

    @Test
    fun theFilterKeepsTheSurahsWhoseNameMatches() {
        val (_, index) = openIndex()
        val fragment = surahList(index)
        val surah = SurahLoader.surahs.first { it.number == 2 }
        // submit is false, so only the query-text change reaches the fragment's filter.
        fragment.requireView().findViewById<SearchView>(R.id.searchView).setQuery(surah.name, false)
        idle()
        // surahItems can hold other kinds of items; only the Surah entries are checked.
        val surahs = fragment.surahItems.filterIsInstance<app.quran.Surah>()
        assertTrue(surahs.isNotEmpty())
        assertTrue(surahs.all { it.name.contains(surah.name) })
        // Strictly fewer than all surahs, so the filter removed at least one.
        assertTrue(surahs.size < SurahLoader.surahs.size)
    }

    @Test
    fun theDailyAyahListStartsWithTodaysAyah() {
        val (_, index) = openIndex()
        // No smooth scroll, so the fifth page is created on the next idle without animation.
        index.findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(4, false)
        idle()
        val fragment = index.supportFragmentManager.fragments.filterIsInstance<app.ui.DailyAyahFragment>().first()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        layout(list)
        // This returns null for a row that is not laid out, which is why layout runs first.
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(index.getString(R.string.DailyAyah_Day_Today), first.findViewById<TextView>(R.id.topEndRoundedTextView).text.toString())
        assertEquals(DailyAyahRepository.getAyahOfDate(Date()).originalText.length,
            first.findViewById<TextView>(R.id.ayahTextView).text.length)
        // The letters and the diacritics are one ayah, drawn on one baseline.
        val (letters, diacritics) = listOf(R.id.ayahTextView, R.id.ayahDiacriticTextView).map { first.findViewById<TextView>(it) }
        assertEquals(letters.top + letters.baseline, diacritics.top + diacritics.baseline)
    }

    /** The action-mode button for this menu item, as shown in the activity's window. */
    private fun actionItem(activity: Activity, id: Int): View =
        generateSequence(listOf<View>(activity.window.decorView)) { level ->
            level.flatMap { (it as? ViewGroup)?.children?.toList().orEmpty() }.ifEmpty { null }
        }.flatten().first { (it as? ActionMenuItemView)?.itemData?.itemId == id }

    @Test
    fun aBookmarkIsListedAndClearAllEmptiesTheListWithItsEmptyView() {
        val ayah = AyahStore.getAyah(9)!!
        // The returned true is asserted so that the list check below rests on a stored bookmark
        // with ayah 9's id.
        assertTrue(BookmarkStore.addAyahBookmark(Bookmark(null, BookmarkType.Bookmark, Date(), ayah.id)))
        val (_, index) = openIndex()
        index.findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(1, false)
        idle()
        val fragment = index.supportFragmentManager.fragments.filterIsInstance<BookmarkFragment>().first()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        layout(list)
        assertEquals(listOf(ayah.id), (list.adapter as IndexListAdapter).getItems()!!.map { (it as Bookmark).idAyah })
        // The empty view is taken as the parent of the status title inside the list container.
        val emptyView = fragment.requireView().findViewById<View>(R.id.recyclerViewContainer)
            .findViewById<View>(R.id.statusTitleTextView).parent as View
        // With one bookmark listed, the empty view is hidden.
        assertEquals(View.INVISIBLE, emptyView.visibility)

        // The edit item starts action mode, whose delete-all button actionItem then finds in the
        // window's view tree.
        shadowOf(index).clickMenuItem(R.id.edit)
        idle()
        actionItem(index, R.id.action_delete_all).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Only entries of type Bookmark must be gone; other bookmark types are not checked.
        assertTrue(BookmarkStore.getAyahBookmarks().none { it.type == BookmarkType.Bookmark })
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, emptyView.visibility)
    }
}
