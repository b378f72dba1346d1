/*
 * Marks the download scheduler as running, then asks the owning download list fragment to download
 * every ayah.
 */
package app.ui

import net.cyteria.quran.store.DownloadManager as DownloadScheduler
import app.ui.DownloadManagerListFragment as DownloadFragment

class ApplyPreferenceAction(
    private val owner: DownloadFragment
) : () -> Unit {

    override fun invoke() {
        DownloadScheduler.running = true
        owner.downloadAllAyahs()
    }
}
