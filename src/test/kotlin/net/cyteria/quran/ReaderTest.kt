/*
 * Drives the Quran reader activity under Robolectric and checks which page it shows after several
 * inputs: a saved position, a rotation, the go-to-page dialog, index and search results, and the
 * style, night and play actions. Each test starts a reader and acts on it, either through its
 * views or by handing the activity a result for a request it started. It then drains the main
 * looper so that posted work has run before asserting. The shown page is read from the view pager,
 * whose zero-based item is turned into a one-based page number. Where a test sets the saved ayah
 * in SettingsManager first, the reader is expected to open on that ayah's page.
 */
package net.cyteria.quran

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.model.ParcelableTafsirNote
import app.quran.ui.AyahActionTask
import app.ui.GoToPageDialog
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.DownloadManager
import net.cyteria.quran.store.DownloadManagerService
import net.cyteria.quran.store.HizbLoader
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.view.activity.MainActivity
import net.cyteria.quran_persian.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ReaderTest {

    /**
     * Runs the tasks due now on the main looper. Without this, work the activity posts after a
     * click or a result would not have happened when the test asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The pager's currentItem is zero-based, so item 49 is reported as page 50.
     */
    private fun shownPage(activity: MainActivity) = activity.findViewById<ViewPager2>(R.id.viewPager).currentItem + 1

    @Test
    fun opensOnTheSavedPage() {
        // The test expects the reader to open on page 50 when ayah 294 is the saved position, not
        // on page 1.
        SettingsManager.Quran.currentAyahId = 294
        assertEquals(50, shownPage(startReader()))
    }

    @Test
    fun rotatingTheReaderKeepsThePage() {
        SettingsManager.Quran.currentAyahId = 294
        // Kept as a controller rather than an activity, so that it can recreate the activity and
        // then hand back the new instance through get().
        val reader = readerController()
        // Android recreates the reader in the new orientation (MainActivity handles no configuration
        // change itself); the old page's posted tasks run after its view is gone.
        RuntimeEnvironment.setQualifiers("+land")
        reader.configurationChange()
        // Advances the looper clock by two seconds, so delayed tasks run before the check as well
        // as those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The assertion reads the recreated activity from the controller, not the instance that
        // existed before rotation.
        assertEquals(50, shownPage(reader.get()))
    }

    @Test
    fun theNightButtonInvertsThePageOnScreenAndBack() {
        // requireView throws if the current page fragment has no view, so the first page must
        // already be created when startReader returns.
        val page = startReader().currentPageFragment!!.requireView()
        page.findViewById<View>(R.id.nightButton).performClick()
        idle()
        // A non-null colour filter on the page image is taken as the inverted look; the second
        // click must remove the filter entirely.
        assertNotNull(page.findViewById<ImageView>(R.id.imageView).colorFilter)
        page.findViewById<View>(R.id.nightButton).performClick()
        idle()
        assertNull(page.findViewById<ImageView>(R.id.imageView).colorFilter)
    }

    @Test
    fun goToPageMovesToATypedPageAndRefusesOneOutOfRange() {
        val activity = startReader()
        val page = activity.currentPageFragment!!.requireView()
        // A reader touches the page before its buttons: the zoom frame (gesture-views) keeps that
        // touch and replays it when the page button asks it not to intercept.
        val content = page.findViewById<View>(R.id.contentView)
        // A down and then a cancel at the same point, one millisecond apart, give the zoom frame a
        // touch to hold without completing any gesture.
        content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        content.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_CANCEL, 1f, 1f, 0))
        page.findViewById<View>(R.id.pageButton).performClick()
        idle()
        // The dialog is found by its fragment tag; the cast fails if the button showed nothing
        // under that tag.
        val dialog = activity.supportFragmentManager.findFragmentByTag("GoToPageDialog") as GoToPageDialog
        val field = dialog.findCachedViewById(R.id.editText) as TextView
        // Page 605 lies past the 604 pages the other tests reach, so the dialog must stay added
        // instead of navigating.
        field.text = "605"
        dialog.submitPage()
        idle()
        assertTrue(dialog.isAdded)
        // A valid number in the same dialog must then move the pager to page 3, which is item 2.
        field.text = "3"
        dialog.submitPage()
        idle()
        assertEquals(3, shownPage(activity))
    }

    @Test
    fun aResultFromTheIndexOpensTheChosenAyahsPage() {
        val activity = startReader()
        activity.findViewById<View>(R.id.indexButton).performClick()
        // The index button starts an activity for a result; its request intent is reused so that
        // receiveResult reaches the matching request.
        val request = shadowOf(activity).nextStartedActivityForResult
        // The Ayah extra carries the chosen ayah; the test expects ayah 6236 to open page 604.
        val result = Intent().putExtra("net.cyteria.quran_persian.Ayah", AyahStore.getAyah(6236))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        idle()
        assertEquals(604, shownPage(activity))
        // A chosen note (id 1) opens the ayah it is on (294, page 50).
        val note = ParcelableTafsirNote(1, Date(), 294, "")
        // The same request is answered a second time with a Note extra instead of an Ayah, so the
        // handler must tell the two extras apart.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("net.cyteria.quran_persian.Note", note))
        idle()
        assertEquals(50, shownPage(activity))
    }

    @Test
    fun resultsFromTheSearchAFewTenthsOfASecondApartMoveTheReaderFarWithoutACrash() {
        val activity = startReader()
        activity.findViewById<View>(R.id.searchButton).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // Each page is left before its image has loaded.
        val shown = listOf("SurahId" to 3, "PageId" to 562, "JuzId" to 25, "HizbId" to 41).map { (extra, id) ->
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("net.cyteria.quran_persian.$extra", id))
            // Only 100 ms of looper time passes between results, so each jump arrives while the
            // previous page's work is still pending; any crash fails the test.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The page is read right after each result, giving one page per kind of search result,
            // in order.
            shownPage(activity)
        }
        idle()
        // Expected pages: surah 3 opens on 50, page 562 on itself, juz 25 on 482, and hizb 41 on
        // the page of its first ayah as HizbLoader reports it.
        assertEquals(listOf(50, 562, 482, HizbLoader.hizbs.first { it.id == 41 }.ayahs.first().page!!.index), shown)
    }

    @Test
    fun theDisplayModeSwitchPlaysInTheChosenMode() {
        val activity = startReader()
        // Runs the ayah action directly for ayah 2, with 2 as the last argument. It must record
        // Translation both as the activity's pending mode and as the player's last playing mode.
        AyahActionTask(activity, AyahStore.getAyah(2)!!, 2).run()
        assertEquals(MainActivity.DisplayMode.Translation, activity.pendingDisplayMode)
        assertEquals(MainActivity.DisplayMode.Translation, SettingsManager.Player.lastPlayingMode)
    }

    @Test
    fun theStyleButtonListsThePagesAyahsWithTheirText() {
        val activity = startReader()
        val page = activity.currentPageFragment!!
        val content = page.requireView().findViewById<View>(R.id.contentView)
        content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        content.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_CANCEL, 1f, 1f, 0))
        // The same down-and-cancel touch is sent first, so the style button is clicked while the
        // zoom frame holds a touch.
        page.requireView().findViewById<View>(R.id.switchStyleButton).performClick()
        idle()
        val list = activity.currentPageFragment!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // A RecyclerView creates no rows until it is measured and laid out; a 1080 by 1920 pass
        // makes it bind the rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Rows without an ayah text view give null and are skipped, so rows of other kinds do not
        // fail the check.
        val texts = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.ayahTextView)?.text?.toString() }
        val ayah = AyahStore.getAyah(SettingsManager.Quran.currentAyahId)!!
        // The expected text is the current translation of the saved ayah, or its original text
        // when that translation is empty.
        val shown = ayah.getTranslationText(SettingsManager.Translations.currentTranslation).ifEmpty { ayah.originalText }
        // Rows show rendered HTML, so the expected string is rendered the same way. Any non-empty
        // row whose first ten characters begin it passes, and the list of row texts is the failure
        // message.
        assertTrue(texts.toString(), texts.any { it.isNotEmpty() && HtmlCompat.fromHtml(shown, 0).toString().startsWith(it.take(10)) })
    }

    @Test
    fun theReaderBindsTheDownloadServiceThatShowsTheDownloadsNotification() {
        startReader()
        // Starting the reader alone must leave DownloadManager holding a DownloadManagerService.
        assertTrue(DownloadManager.service is DownloadManagerService)
    }
}
