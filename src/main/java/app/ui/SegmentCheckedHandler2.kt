/*
 * Reacts to a segment being checked in the SurahListFragment's segmented control. It shows one of
 * two list containers and hides the other. It then resets the search view for the list now shown.
 */
package app.ui

import android.widget.FrameLayout
import android.widget.RadioButton
import androidx.appcompat.widget.SearchView
import net.cyteria.quran.thirdparty.SegmentedButton
import net.cyteria.quran_persian.R
import app.audio.LocaleFormatter
import android.view.View

class SegmentCheckedHandler2(private val fragment: SurahListFragment)
    : Function2<SegmentedButton, RadioButton, Unit> {

    override fun invoke(parent: SegmentedButton, segment: RadioButton) {
        var position = fragment.requireView().findViewById<SegmentedButton>(R.id.segmented).indexOfChild(segment)
        // The segments run in reverse order in the Persian locale, so the index is mirrored: 0
        // becomes 1 and 1 becomes 0.
        if (LocaleFormatter.isPersianLocale) {
            position = 1 - position
        }
        fragment.requireView().findViewById<FrameLayout>(R.id.recyclerViewContainer2).visibility = if (position == 0) View.GONE else View.VISIBLE
        fragment.requireView().findViewById<FrameLayout>(R.id.recyclerViewContainer).visibility = if (position == 1) View.GONE else View.VISIBLE
        // With container2 hidden, the surah list is showing, so its stored query applies;
        // otherwise the hizb query does.
        val lastQuery = if (fragment.requireView().findViewById<FrameLayout>(R.id.recyclerViewContainer2).visibility == View.GONE) {
            fragment.lastSurahQuery
        } else {
            fragment.lastHizbQuery
        }

        fragment.requireView().findViewById<SearchView>(R.id.searchView).apply {
            setQuery("", false)
            // After the silent clear the query is empty, so an empty query is submitted only when
            // the stored query is not empty.
            if (query.toString() != lastQuery) {
                setQuery("", true)
            }
            clearFocus()
        }
    }
}
