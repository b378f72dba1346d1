/*
 * Passes search-box events to the list fragment: every text change reruns its filter, and a submit
 * only clears the search view's focus, throwing if the fragment has no view. Both return false, so
 * the SearchView keeps its default handling.
 */
package app.ui

import android.view.View

import androidx.appcompat.widget.SearchView

import net.cyteria.quran_persian.R
import app.ui.DownloadManagerListFragment as SearchListFragment

class SearchQueryListener(val fragment: SearchListFragment) : SearchView.OnQueryTextListener {

    override fun onQueryTextChange(newText: String): Boolean {
        fragment.applySearchFilter()
        return false
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        fragment.view!!.findViewById<SearchView>(R.id.searchView).clearFocus()
        return false
    }
}
