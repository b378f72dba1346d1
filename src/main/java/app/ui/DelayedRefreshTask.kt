package app.ui

import af.a_2
import af.b_2
import net.cyteria.quran.view.fragment.SearchFragment

class DelayedRefreshTask(
    private val delayMillis: Long,
    private val fragment: SearchFragment,
    private val onDone: () -> Unit
) : (a_2<SearchFragment>) -> Unit {

    override fun invoke(t: a_2<SearchFragment>) {
        // A delay of zero or less skips sleeping. An interrupt is swallowed and the search still
        // runs.
        if (delayMillis > 0L) {
            try {
                Thread.sleep(delayMillis)
            } catch (e: Exception) { /* ignore */
            }
        }
        SearchFragment.runSearch(fragment)
        // After the search, FragmentHideAction is passed to b_2.c with t.
        b_2.c(t, FragmentHideAction(fragment, onDone))
    }
}
