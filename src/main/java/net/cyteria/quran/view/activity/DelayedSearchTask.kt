/*
 * Waits the given delay on a background thread, then runs the activity's in-page search back on
 * the UI thread.
 */
package net.cyteria.quran.view.activity

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class DelayedSearchTask(private val delay: Long, private val activity: TafsirActivity) : (AnkoAsyncContext<SearchQueryListener>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<SearchQueryListener>) {
        Thread.sleep(delay)
        asyncContext.uiThread { activity.searchInPage() }
    }
}
