/*
 * Feeds SearchView text to SurahListFragment, refiltering and rebuilding whichever list is
 * showing.
 */
package app.ui

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.SearchView
import net.cyteria.quran_persian.R

internal class SearchQueryListener2(
    private val fragment: SurahListFragment
) : SearchView.OnQueryTextListener {
    override fun onQueryTextChange(newText: String?): Boolean {
        // A visible recyclerViewContainer means surah mode, otherwise hizbs; a null query is sent
        // as "", and returning false keeps the SearchView's default handling.
        if (fragment.requireView().findViewById<FrameLayout>(R.id.recyclerViewContainer).visibility == View.VISIBLE) {
            fragment.filterSurahs(newText ?: "")
            fragment.buildSurahItems()
        } else {
            fragment.filterHizbs(newText ?: "")
            fragment.buildHizbItems()
        }
        return false
    }

    override fun onQueryTextSubmit(query: String?): Boolean {

        fragment.requireView().findViewById<SearchView>(R.id.searchView).clearFocus()
        return false
    }
}
