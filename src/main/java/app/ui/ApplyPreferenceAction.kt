package app.ui

import net.cyteria.quran.store.DownloadScheduler

class ApplyPreferenceAction(
    private val owner: DownloadFragment
) : () -> Unit {

    override fun invoke() {
        // The flag is set before the download call starts.
        DownloadScheduler.running = true
        owner.downloadAllAyahs()
    }
}
