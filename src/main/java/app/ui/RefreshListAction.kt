/*
 * A no-argument callback that marks the download scheduler as running, then hands the given
 * recitations to the fragment's postAndFinish.
 */
package app.ui

import app.recitation.Recitation
import net.cyteria.quran.store.DownloadManager as DownloadScheduler
import net.cyteria.quran.view.fragment.RecitationListFragment

internal class RefreshListAction(private val fragment: RecitationListFragment, private val items: List<Recitation>) :
    () -> Unit {

    override fun invoke() {
        DownloadScheduler.running = true
        fragment.postAndFinish(items)
    }
}
