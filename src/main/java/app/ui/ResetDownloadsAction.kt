/*
 * A no-argument callback that passes false to the Download settings' setShowRecitationCellular,
 * marks the download scheduler as running and then hands the recitations to the fragment's
 * postAndFinish.
 */
package app.ui

import app.recitation.Recitation
import net.cyteria.quran.store.DownloadManager as DownloadScheduler
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.view.fragment.RecitationListFragment

internal class ResetDownloadsAction(
    download: Boolean,
    private val fragment: RecitationListFragment,
    private val items: List<Recitation>
) : () -> Unit {

    override fun invoke() {
        SettingsManager.Download.setShowRecitationCellular(false)
        DownloadScheduler.running = true
        fragment.postAndFinish(items)
    }
}
