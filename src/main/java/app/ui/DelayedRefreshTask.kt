/*
 * Waits the given delay off the UI thread and runs the fragment's search there. It then posts the
 * list refresh and completion callback to the UI thread through Anko.
 */
package app.ui

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import net.cyteria.quran.view.fragment.SearchFragment

class DelayedRefreshTask(
    private val delayMillis: Long,
    private val fragment: SearchFragment,
    private val onDone: () -> Unit
) : (AnkoAsyncContext<SearchFragment>) -> Unit {

    override fun invoke(t: AnkoAsyncContext<SearchFragment>) {
        if (delayMillis > 0L) {
            // An interrupted or failed sleep is swallowed, so the search still runs.
            try {
                Thread.sleep(delayMillis)
            } catch (e: Exception) { /* ignore */
            }
        }
        fragment.runSearch()
        // After the search, FragmentHideAction runs on the UI thread.
        t.uiThread(FragmentHideAction(fragment, onDone))
    }
}
