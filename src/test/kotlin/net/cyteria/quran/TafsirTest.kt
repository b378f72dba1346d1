/*
 * Opens TafsirActivity for an ayah with tafsir database 1 and checks what its WebView loads: the
 * text for the ayah, paging to the next group, switching sources through the segmented button, and
 * keeping or removing highlights as tafsir bookmarks. Highlights are fed straight into WebCallback
 * as the JSON strings that evaluateJavascript would return, so no JavaScript runs. Tests that
 * change shared state, such as the source list, the current database or the bookmark table,
 * restore it at the end, and the @After hook reloads the sources.
 */
package net.cyteria.quran

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.audio.LocaleFormatter
import app.model.Tafsir
import app.quran.ui.WebCallback
import net.cyteria.quran.store.BookmarkStore
import net.cyteria.quran.store.QuranDatabaseHolder
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.TafsirDatabase
import net.cyteria.quran.thirdparty.SegmentedButton
import net.cyteria.quran.view.activity.TafsirActivity
import net.cyteria.quran_persian.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TafsirTest {

    private fun open(idAyah: Int): TafsirActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), TafsirActivity::class.java)
            .putExtra("idAyah", idAyah).putExtra("idTafsirDB", 1)
        return Robolectric.buildActivity(TafsirActivity::class.java, intent).setup().get()
    }

    /**
     * The page is the HTML last passed to loadDataWithBaseURL, which changes each time the
     * activity shows another group or source.
     */
    private fun page(activity: TafsirActivity) =
        shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The result of the page's highlightSelectedText(), as evaluateJavascript hands it over. */
    private fun highlighted(text: String, tagId: String) =
        "\"[{\\\"text\\\":\\\"$text\\\",\\\"tagId\\\":\\\"$tagId\\\"}]\""

    /**
     * Reloads the sources after each test, undoing the list that aSegmentSwitchesTheSource puts in
     * place.
     */
    @After
    fun sources() = TafsirDatabase.loadSources()

    @Test
    fun theTafsirOfAnAyahLoadsItsTextAndNextOpensTheFollowingGroup() {
        val activity = open(1)
        assertTrue(page(activity).contains("به نام خداوند بخشندهٔ مهربان"))
        val range = activity.findViewById<TextView>(R.id.bottomAppBarTextView).text.toString()
        // In a Persian locale the layout runs right to left, so the left button moves forward;
        // otherwise the right button does.
        val next = activity.findViewById<ImageButton>(
            if (LocaleFormatter.isPersianLocale) R.id.bottomAppBarLeftButton else R.id.bottomAppBarRightButton)
        next.performClick()
        idle()
        // Ayahs 2 to 4 share the second group of the Persian tafsir.
        assertTrue(page(activity).contains("در این آیات (1:2-4)"))
        // Ayah 1 is in group 1, so moving forward lands on group 2, which covers ayahs 2 to 4, and
        // the range label must change.
        assertEquals(2, activity.tafsir.idTafsir)
        assertTrue(range != activity.findViewById<TextView>(R.id.bottomAppBarTextView).text.toString())
    }

    @Test
    fun aSegmentSwitchesTheSource() {
        // The sources of the builds that offer several tafsirs.
        TafsirDatabase.tafsirSources = listOf(Tafsir(1), Tafsir(2), Tafsir(4))
        val activity = open(1)
        val segmented = activity.findViewById<SegmentedButton>(R.id.segmented)
        // Three sources give three segments, and the middle one (index 1) is tafsir 2.
        assertEquals(3, segmented.childCount)
        // Tafsir 2 is the middle segment in either direction.
        segmented.getChildAt(1).performClick()
        idle()
        assertEquals(2, SettingsManager.Tafsir.currentIdTafsirDB)
        assertEquals(2, activity.tafsir.tagType)
        assertTrue(page(activity).contains("في هذه الآيات (1:1)"))
        // Switching the segment stores database 2 as current, so this resets it to 1 for the tests
        // that follow.
        SettingsManager.Tafsir.setCurrentIdTafsirDB(1)
    }

    @Test
    fun aHighlightIsKeptAsATafsirBookmarkAndRemoved() {
        val activity = open(1)
        // WebCallback is given 1 with the highlight list to add a bookmark, then 2 with a quoted
        // tag id to remove it.
        WebCallback(activity, 1).onReceiveValue(highlighted("خداوند بخشنده", "h42"))
        val kept = BookmarkStore.getTafsirBookmarksFor(activity.tafsir).single { it.tagId == "h42" }
        assertEquals("خداوند بخشنده", kept.text)
        assertEquals(1, kept.idTafsir)
        assertEquals(1, kept.tagType)
        WebCallback(activity, 2).onReceiveValue("\"h42\"")
        assertTrue(BookmarkStore.getTafsirBookmarksFor(activity.tafsir).none { it.tagId == "h42" })
    }

    @Test
    fun atTheLimitTheHighlightIsNotKeptAndAnAlertSaysSo() {
        val activity = open(1)
        val db = QuranDatabaseHolder.UserDataDbHelper.writableDatabase
        val count = BookmarkStore.getTafsirBookmarks().size
        // Fills the table up to exactly 1500 rows with direct SQL. The cache is then marked dirty
        // so the store rereads the table instead of using its old count.
        for (i in count until 1500) {
            db.execSQL("INSERT INTO BookmarkTafsir (text, tagId, date, idTafsir, idTafsirDB) VALUES (?, ?, 0, 1, 1)", arrayOf("t$i", "x$i"))
        }
        BookmarkStore.tafsirCacheDirty = true
        WebCallback(activity, 1).onReceiveValue(highlighted("سوره با نام خدا", "h1501"))
        // At 1500 rows the new highlight is refused, so the count stays the same and an alert
        // shows the limit message.
        assertEquals(1500, BookmarkStore.getTafsirBookmarks().size)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.Tafsir_Alert_BookmarksTafsirLimitReached),
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
        // Deletes every row in BookmarkTafsir, including any the test did not insert, and marks
        // the cache dirty so later reads see an empty table.
        db.execSQL("DELETE FROM BookmarkTafsir")
        BookmarkStore.tafsirCacheDirty = true
    }
}
