/*
 * Drives the reader's ayah action menu under Robolectric. Each test starts MainActivity at a fixed
 * current ayah and opens the menu in one of three ways: through the activity's bind callback, by a
 * long press on a translation row, or by a tap on a page's glyph overlay. It then clicks a menu
 * entry by its adapter item id. The grid is searched among the root views of every window, because
 * it is not looked up through the activity's own view tree. After each click the main looper is
 * idled so posted work has run before the stores, fragments or player are checked.
 */
package net.cyteria.quran

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.ui.AyahRangeSelectorFragment
import app.ui.AyahRangeSelectorFragment2
import net.cyteria.quran.other.AudioPlayer
import app.ui.NoteFragment
import app.ui.TranslationFragment
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.BookmarkStore
import net.cyteria.quran.store.NoteStore
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.thirdparty.OptionsPickerView
import net.cyteria.quran.thirdparty.WheelView
import net.cyteria.quran.view.activity.MainActivity
import net.cyteria.quran_persian.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** The ayah menu of the reader: long-press an ayah, choose an action. */
@RunWith(RobolectricTestRunner::class)
class AyahActionsTest {

    /**
     * Runs the tasks now due on the main looper, so work posted by a click or callback has
     * finished before the next step reads state.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun startReader(): MainActivity {
        // A fixed current ayah makes every test open on the same page. The package-level
        // startReader, called by its full name to avoid recursion into this method, returns the
        // started activity.
        SettingsManager.Quran.currentAyahId = 8
        return net.cyteria.quran.startReader()
    }

    /**
     * Long-presses the page's first ayah (the page's callback; the mushaf overlays need the page
     * image's glyph data, which this page has not loaded) and returns the shown menu grid.
     */
    private fun openMenu(activity: MainActivity): GridView {
        val fragment = activity.currentPageFragment!!
        activity.onBindItem(fragment.page.ayahs.first(), null, fragment, fragment.requireView().findViewById(R.id.pageButton))
        // The menu is shown through posted work, so the looper must run before the grid can be
        // found.
        idle()
        return shownMenu()
    }

    private fun shownMenu(): GridView {
        // WindowManagerGlobal is not public API, so it is reached by reflection. Its mViews list
        // holds the root view of each window that has been added, which includes dialogs and
        // popups as well as the activity.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val roots = ReflectionHelpers.getField<List<View>>(global, "mViews")
        // Roots whose gridView is not shown are ignored, and if several shown grids exist the last
        // root in the list wins. last throws if none is shown, which fails the test.
        return roots.mapNotNull { it.findViewById<GridView>(R.id.gridView) }.last { it.isShown }
    }

    /**
     * Opens a fresh menu on each call and clicks the entry whose adapter item id equals itemId, so
     * tests name actions by id and not by grid position. The first call throws if no entry has
     * that id.
     */
    private fun choose(activity: MainActivity, itemId: Int) {
        val grid = openMenu(activity)
        val position = (0 until grid.adapter.count).first { grid.adapter.getItemId(it) == itemId.toLong() }
        // performItemClick hands the position and id to the grid's item-click listener, as a tap
        // would.
        grid.performItemClick(grid, position, itemId.toLong())
        idle()
    }

    @Test
    fun theMenuBookmarksAndFavouritesAnAyahAndTakesThemBack() {
        val activity = startReader()
        val fragment = activity.currentPageFragment!!
        val ayah = fragment.page.ayahs.first()
        // Entry 0 toggles the bookmark and entry 1 the favourite mark, as the store assertions
        // show.
        choose(activity, 0)
        assertTrue(BookmarkStore.isAyahBookmarked(ayah))
        // The drawable's shadow exposes the resource id it was created from; this is how the test
        // tells which bookmark icon the button shows.
        assertEquals(R.drawable.ic_bookmark_remove, shadowOf(fragment.requireView().findViewById<ImageButton>(R.id.bookmarkButton).drawable).createdFromResId)
        choose(activity, 1)
        assertTrue(BookmarkStore.isAyahFavourite(ayah))
        assertTrue(fragment.favouriteAyahs.contains(ayah))
        // Choosing the same two entries again clears both marks, along with the fragment's
        // favouriteAyahs and the icon.
        choose(activity, 0)
        choose(activity, 1)
        assertFalse(BookmarkStore.isAyahBookmarked(ayah))
        assertFalse(BookmarkStore.isAyahFavourite(ayah))
        assertFalse(fragment.favouriteAyahs.contains(ayah))
        assertEquals(R.drawable.ic_bookmark_add, shadowOf(fragment.requireView().findViewById<ImageButton>(R.id.bookmarkButton).drawable).createdFromResId)
    }

    @Test
    fun aLongPressOnATranslationRowOpensItsAyahsMenu() {
        val activity = startReader()
        activity.onDismiss()
        idle()
        val fragment = activity.currentPageFragment!!
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Only attached children are searched, and listItems entries with a null ayah are skipped.
        // The chosen row is therefore the first on-screen row tied to an ayah, and first throws if
        // there is none.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { fragment.listItems[list.getChildAdapterPosition(it)].ayah != null }
        val ayah = fragment.listItems[list.getChildAdapterPosition(row)].ayah!!
        assertTrue(row.performLongClick())
        idle()
        assertTrue(shownMenu().adapter.count > 0)
        // The long press records the row as the menu's anchor and stores the row's ayah as the
        // current ayah.
        assertEquals(row, activity.anchorView)
        assertEquals(ayah.id, SettingsManager.Quran.currentAyahId)
    }

    @Test
    fun onAPageBeyondTheSampleATapOnAnAyahsTextOpensItsMenu() {
        val activity = startReader()
        val pager = activity.findViewById<ViewPager2>(R.id.viewPager)
        // Pages are stepped through one at a time, with an idle after each, ending on page 302.
        // The pager's item index is the page number minus one.
        for (page in 300..302) {
            pager.setCurrentItem(page - 1, false)
            idle()
        }
        val fragment = activity.currentPageFragment!!
        assertEquals(302, fragment.page.index)
        // The page's second ayah, tapped a quarter of its glyph band's width from the band's left.
        val overlay = fragment.glyphLayouts.single { it.tag == 2 }
        // ayahSegments is indexed in step with glyphLayouts, so the overlay's index yields its
        // band in page-size coordinates.
        val band = fragment.ayahSegments[fragment.glyphLayouts.indexOf(overlay)]
        val container = overlay.parent as View
        // Band coordinates are scaled from page size to the container's pixels. For example, with
        // minX 100, maxX 300, page width 1000 and container width 500, the point is (300+300)/4 =
        // 150 page units, then 150*500/1000 = 75 px.
        val x = ((band.minX * 3 + band.maxX) / 4 * container.width / fragment.pageSize.width).toFloat()
        val y = ((band.minY + band.maxY) / 2 * container.height / fragment.pageSize.height).toFloat()
        // A down and an up at the same point 10 ms apart form a tap, not a drag or a long press.
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        container.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0))
        idle()
        assertTrue(shownMenu().adapter.count > 0)
        assertEquals(fragment.page.ayahs[1].id, SettingsManager.Quran.currentAyahId)
    }

    /**
     * Entry 2 opens the note editor, found by its fragment tag. The text is only placed in the
     * field; the test expects it to be stored when the caller dismisses the editor.
     */
    private fun writeNote(activity: MainActivity, text: String): NoteFragment {
        choose(activity, 2)
        val note = activity.supportFragmentManager.findFragmentByTag("NoteFragment") as NoteFragment
        note.requireView().findViewById<EditText>(R.id.editText).setText(text)
        return note
    }

    @Test
    fun aNoteIsSavedEditedAndDeleted() {
        val activity = startReader()
        val ayah = activity.currentPageFragment!!.page.ayahs.first()
        writeNote(activity, "first thought").dismiss()
        idle()
        assertEquals("first thought", NoteStore.getNotes().single { it.tafsirId == ayah.id }.text)
        writeNote(activity, "second thought").dismiss()
        idle()
        // The first getNotes read came before the edit. Marking the store's cache dirty makes the
        // next read show the edited text.
        NoteStore.cacheDirty = true
        assertEquals("second thought", NoteStore.getNotes().single { it.tafsirId == ayah.id }.text)
        assertTrue(activity.currentPageFragment!!.notedAyahs.contains(ayah))
        // An edit not yet saved is deleted with the note; leaving the note does not store it again.
        val note = writeNote(activity, "a third thought")
        // Delete asks for confirmation in an AlertDialog, and its positive button confirms.
        note.requireView().findViewById<ImageButton>(R.id.deleteButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        NoteStore.cacheDirty = true
        assertFalse(NoteStore.hasNoteFor(ayah))
        // The note closes; the reader stays.
        assertNull(activity.supportFragmentManager.findFragmentByTag("NoteFragment"))
        assertFalse(activity.isFinishing)
    }

    /** Taps a wheel one row below its middle, as a user picks the next row, and lets it settle. */
    private fun tapNextRow(wheel: WheelView) {
        // A seventh of the wheel's height below the middle is taken as one row down. The 400 ms
        // idle lets the wheel's scroll run, and computeScroll applies its current scroller offset.
        val y = wheel.height / 2f + wheel.height / 7f
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, y, 0))
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10f, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        wheel.computeScroll()
    }

    /** In a range picker: switches to the range's end and picks the next row of its wheel [column]. */
    private fun pickNextEnd(picker: Fragment, column: Int) {
        picker.requireView().findViewById<Button>(R.id.toButton).performClick()
        idle()
        // The end wheel's index differs by picker: the share picker passes 0 and the play picker
        // passes 1.
        tapNextRow(picker.requireView().findViewById<OptionsPickerView<*>>(R.id.toPickerView).getChildAt(column) as WheelView)
    }

    @Test
    fun aTwoAyahRangeIsSharedAsText() {
        val activity = startReader()
        val first = activity.currentPageFragment!!.page.ayahs.first()
        val second = AyahStore.getAyah(first.id + 1)!!
        // Entry 5 opens the share range picker. Moving its end one row down gives a range of the
        // first ayah and the next one.
        choose(activity, 5)
        val picker = activity.supportFragmentManager.findFragmentByTag("AyahRangeSelectorFragment") as AyahRangeSelectorFragment
        pickNextEnd(picker, 0)
        picker.requireView().findViewById<ImageButton>(R.id.shareButton).performClick()
        idle()
        // Sharing starts a chooser activity, and the actual share intent travels in the chooser's
        // EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val label = activity.getString(R.string.AyahRange_DuoAyah, first.surah!!.name, first.numberInSurah, second.numberInSurah)
        val translation = SettingsManager.Translations.currentTranslation
        // Expected text: the two-ayah label, a blank line, then each ayah's original text and its
        // translation, each on its own line.
        assertEquals(label + "\n\n" + first.originalText + "\n" + first.getTranslationText(translation) + "\n" +
            second.originalText + "\n" + second.getTranslationText(translation), share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun theTranslationPopupShowsTheAyahsTranslationAndNextMovesOn() {
        val activity = startReader()
        val ayah = activity.currentPageFragment!!.page.ayahs.first()
        val translation = SettingsManager.Translations.currentTranslation
        choose(activity, 3)
        val popup = activity.supportFragmentManager.findFragmentByTag("TranslationFragment") as TranslationFragment
        val text = popup.requireView().findViewById<TextView>(R.id.editText)
        assertTrue(text.text.isNotBlank())
        assertEquals(ayah.getTranslationText(translation).toString(), text.text.toString())
        // Next moves the popup to the ayah with the following id, and updates its text and a title
        // that ends in the localized ayah number.
        popup.requireView().findViewById<ImageButton>(R.id.nextButton).performClick()
        val next = AyahStore.getAyah(ayah.id + 1)!!
        assertEquals(next, popup.ayah)
        assertEquals(next.getTranslationText(translation).toString(), text.text.toString())
        assertTrue(popup.requireView().findViewById<TextView>(R.id.titleTextView).text.endsWith(" - " + activity.getString(R.string.LocaleNumber, next.numberInSurah)))
    }

    @Test
    fun theTranslationPopupsPlayButtonPlaysTheAyahInTheSavedRecitation() {
        // The local mirror serves any audio the player requests. It is stopped in finally so that
        // a failed assertion still shuts it down.
        val server = startLocalMirror()
        try {
            val activity = startReader()
            val ayah = activity.currentPageFragment!!.page.ayahs.first()
            choose(activity, 3)
            val popup = activity.supportFragmentManager.findFragmentByTag("TranslationFragment") as TranslationFragment
            // Play must hand the popup's player only the saved recitation, start at this ayah and
            // limit playback to that single ayah.
            popup.requireView().findViewById<Button>(R.id.playButton).performClick()
            assertEquals(listOf(SettingsManager.Player.currentRecitation), popup.audioPlayer.recitations())
            assertEquals(ayah, popup.audioPlayer.startingAyah())
            assertEquals(AudioPlayer.PlaybackRange.Ayah, popup.audioPlayer.playbackRange())
        } finally {
            stopLocalMirror(server)
        }
    }

    @Test
    fun aRangeFromThePlayPickerReachesThePlayer() {
        val activity = startReader()
        val first = activity.currentPageFragment!!.page.ayahs.first()
        val second = AyahStore.getAyah(first.id + 1)!!
        // Entry 8 opens the second range picker. Its play button passes the range to the
        // activity's player, starting at the first ayah and stopping at ToAyah of the end ayah.
        choose(activity, 8)
        val picker = activity.supportFragmentManager.findFragmentByTag("AyahRangeSelectorFragment2") as AyahRangeSelectorFragment2
        pickNextEnd(picker, 1)
        picker.requireView().findViewById<Button>(R.id.playButton).performClick()
        idle()
        assertEquals(first, activity.audioPlayer.startingAyah())
        assertEquals(AudioPlayer.PlaybackRange.ToAyah(second), activity.audioPlayer.playbackRange())
    }
}
