/*
 * Exercises the search screen under Robolectric. It covers the Quran, translation and tafsir tabs,
 * reference and name queries, empty and unmatched queries, and returning a chosen ayah to the
 * reader. Each query goes through search(), which selects the tab, types into the activity's
 * search view, waits for the fragment's background search, drains the main looper and lays out the
 * result list so that rows exist. Results are read from the adapter's items with IndexedTitle
 * entries removed. Rows are found by adapter position, either to count highlighted matches or to
 * click them.
 */
package net.cyteria.quran

import android.app.Activity
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.model.SearchItem
import app.quran.Ayah
import app.quran.Page
import app.quran.Surah
import app.ui.SearchResultAdapter
import net.cyteria.quran.other.SearchResultViewHolder
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.thirdparty.SegmentedButton
import net.cyteria.quran.view.activity.SearchActivity
import net.cyteria.quran.view.fragment.SearchFragment
import net.cyteria.quran_persian.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * Built anew for each test, since JUnit creates a new instance per test. It is a var so that
     * the last test can replace it with an activity started from the reader's intent.
     */
    private var activity: SearchActivity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()

    /** Types the query into the search bar on the given tab (0 Quran, 1 translation, 2 tafsir). */
    private fun search(tab: Int, query: String): SearchFragment {
        activity.findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(tab, false)
        idle()
        // FragmentStateAdapter tags its fragments "f" plus the item id; this lookup relies on that
        // id being the tab position.
        val fragment = activity.supportFragmentManager.findFragmentByTag("f$tab") as SearchFragment
        // The query is set without submitting it, so results must come from the text change alone.
        activity.searchView!!.setQuery(query, false)
        // Waits up to ten seconds for the background search; a null task skips the wait, and a
        // timeout throws.
        fragment.searchTask?.get(10, TimeUnit.SECONDS)
        // Then delivers whatever the finished search posted back to the main thread.
        idle()
        val list = list(fragment)
        // Measuring and laying out make the RecyclerView create and bind rows, which row() needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return fragment
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun list(fragment: SearchFragment) = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * IndexedTitle items are dropped, so that counts and single() see only the other items.
     */
    private fun results(fragment: SearchFragment) = (list(fragment).adapter as SearchResultAdapter).getItems()!!.filter { it !is app.ui.IndexedTitle }

    private fun row(fragment: SearchFragment, item: Any): View {
        // indexOf runs on the unfiltered items because adapter positions include the titles.
        // findViewHolderForAdapterPosition returns null for rows not laid out, and the !! then
        // throws.
        val position = (list(fragment).adapter as SearchResultAdapter).getItems()!!.indexOf(item)
        return list(fragment).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Counts the foreground-colour spans in a row's text, which is how highlighted matches are
     * counted.
     */
    private fun markedIn(text: CharSequence) = (text as Spanned).getSpans(0, text.length, ForegroundColorSpan::class.java).size

    @Test
    fun aWordOfAnAyahOrItsTranslationFindsItWithAndWithoutDiacriticsMarked() {
        // The word without and then with diacritics must give the same 162 ayahs, the first two
        // being 2:2 and 2:44, each first row with one highlight.
        for (query in listOf("الكتاب", "الْكِتَابُ")) {
            val quran = search(0, query)
            val ayahs = results(quran).filterIsInstance<Ayah>()
            assertEquals(162, ayahs.size)
            assertEquals(listOf(2 to 2, 2 to 44), ayahs.take(2).map { it.surah!!.index to it.numberInSurah })
            val holder = list(quran).getChildViewHolder(row(quran, ayahs[0])) as SearchResultViewHolder
            assertEquals(1, markedIn(holder.ayahText.text))
        }
        // The phrase must match exactly one ayah, 1:6, in the current translation; single() throws
        // otherwise.
        val translation = search(1, "راه راست")
        val ayah = results(translation).single() as Ayah
        assertEquals(1 to 6, ayah.surah!!.index to ayah.numberInSurah)
        val holder = list(translation).getChildViewHolder(row(translation, ayah)) as SearchResultViewHolder
        assertEquals(1, markedIn(holder.translationText.text))

        // The translation tab's segments choose the translation searched.
        val segments = translation.requireView().findViewById<SegmentedButton>(R.id.segmented)
        (0 until segments.childCount).map { segments.getChildAt(it) as RadioButton }.first { it.text == "English" }.performClick()
        // The search task is awaited again in case the switch started one; the setting must then
        // hold translation id 2.
        translation.searchTask?.get(10, TimeUnit.SECONDS)
        idle()
        assertEquals(2, SettingsManager.Translations.currentTranslation.id)
        // The English phrase must also find only 1:6.
        val english = results(search(1, "straight path")).single() as Ayah
        assertEquals(1 to 6, english.surah!!.index to english.numberInSurah)
    }

    @Test
    fun aRefinedTranslationQueryCountsTheMatchesOfItsOwnResults() {
        // Searches one word first, then switches to English and narrows the query within the same
        // tab.
        val translation = search(1, "straight")
        val segments = translation.requireView().findViewById<SegmentedButton>(R.id.segmented)
        (0 until segments.childCount).map { segments.getChildAt(it) as RadioButton }.first { it.text == "English" }.performClick()
        translation.searchTask?.get(10, TimeUnit.SECONDS)
        idle()
        val refined = search(1, "straight path")
        assertEquals(1 to 6, (results(refined).single() as Ayah).let { it.surah!!.index to it.numberInSurah })
        // resultCount must count only the refined query's own matches, which is one here.
        assertEquals(1, refined.resultCount)
    }

    @Test
    fun surahAndAyahPageNumberAndSurahNameFindTheirItems() {
        // A surah:ayah reference returns just that ayah; a bare number must list page 604 first; a
        // surah name must yield surah 2 as the only surah.
        val ayah = results(search(0, "2:3")).single() as Ayah
        assertEquals(2 to 3, ayah.surah!!.index to ayah.numberInSurah)
        assertEquals(604, (results(search(0, "604")).first() as Page).index)
        assertEquals(listOf(2), results(search(0, "البقرة")).filterIsInstance<Surah>().map { it.index })
    }

    @Test
    fun aTafsirWordFindsItsEntryWhichOpensTheTafsir() {
        val tafsir = search(2, "رحمت")
        // The word must find one SearchItem, from tafsir 1.
        val item = results(tafsir).single() as SearchItem
        assertEquals(1, item.idTafsir)
        idle()
        // Clicking the row must start the tafsir activity with ayah 1, tafsir database 1 and the
        // typed term.
        row(tafsir, item).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("net.cyteria.quran.view.activity.TafsirActivity", intent.component!!.className)
        assertEquals(1, intent.getIntExtra("idAyah", 0))
        assertEquals(1, intent.getIntExtra("idTafsirDB", 0))
        assertEquals("رحمت", intent.getStringExtra("searchTerm"))
    }

    @Test
    fun anEmptyQueryListsNothingAndAnUnmatchedOneSaysSo() {
        // An empty query shows no items but no status message either; the list stays visible.
        val empty = search(0, "")
        assertTrue(results(empty).isEmpty())
        assertEquals(View.VISIBLE, list(empty).visibility)
        assertEquals(View.GONE, empty.requireView().findViewById<View>(R.id.statusView).visibility)

        // A query with no match shows the status view, titled with the no-result string from
        // resources.
        val unmatched = search(0, "zzzz")
        assertTrue(results(unmatched).isEmpty())
        assertEquals(View.VISIBLE, unmatched.requireView().findViewById<View>(R.id.statusView).visibility)
        assertEquals(activity.getString(R.string.SearchViewController_Status_NoResult_Title),
            unmatched.requireView().findViewById<TextView>(R.id.statusTitleTextView).text.toString())
    }

    @Test
    fun aResultChosenFromTheReadersSearchOpensItsPage() {
        val reader = startReader()
        reader.findViewById<View>(R.id.searchButton).performClick()
        val request = shadowOf(reader).nextStartedActivityForResult
        // The search activity under test is rebuilt from the reader's request intent, replacing
        // the one built for the instance.
        activity = Robolectric.buildActivity(SearchActivity::class.java, request.intent).setup().get()

        val quran = search(0, "2:3")
        // Picking the result must finish the activity with RESULT_OK and put the ayah under the
        // Quran_Element extra.
        row(quran, results(quran).single()).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val ayah = shadowOf(activity).resultIntent.getParcelableExtra<Ayah>("net.cyteria.quran_persian.Quran_Element")!!
        assertEquals(2 to 3, ayah.surah!!.index to ayah.numberInSurah)

        // The search's own result intent is fed back to the reader as the answer to its request;
        // ayah 2:3 is expected on page 2.
        shadowOf(reader).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(activity).resultIntent)
        idle()
        assertEquals(2, reader.findViewById<ViewPager2>(R.id.viewPager).currentItem + 1)
    }
}
