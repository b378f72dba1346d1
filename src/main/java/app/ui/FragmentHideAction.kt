/*
 * Runs on the UI thread after a search: refreshes the captured fragment's list, ignoring the
 * passed argument, then calls the optional callback.
 */
package app.ui

import net.cyteria.quran.view.fragment.SearchFragment

class FragmentHideAction(
    private val fragment: SearchFragment,
    private val onDone: (() -> Unit)?
) : (SearchFragment) -> Unit {

    override fun invoke(it: SearchFragment) {
        fragment.refreshList()
        onDone?.invoke()
    }
}
