/*
 * Debounces typing in the search box: every text change cancels the pending search and schedules a
 * new one, while submitting searches at once.
 */
package net.cyteria.quran.view.activity

import androidx.appcompat.widget.SearchView
import org.jetbrains.anko.doAsync

class SearchQueryListener(private val activity: TafsirActivity, private val view: SearchView?) : SearchView.OnQueryTextListener {
    override fun onQueryTextChange(newText: String?): Boolean {
        activity.searchFuture?.cancel(true)
        var delay = 0L
        // Queries of 1 to 4 characters wait 1000 ms; empty or longer queries are searched with no
        // delay.
        if ((newText?.length ?: 0) in 1..4) delay = 1000L
        activity.searchFuture = doAsync(task = DelayedSearchTask(delay, activity))
        return true
    }

    override fun onQueryTextSubmit(queryText: String?): Boolean {
        view?.clearFocus()
        activity.searchInPage()
        return true
    }

}
