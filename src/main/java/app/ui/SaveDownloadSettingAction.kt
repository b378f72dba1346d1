/*
 * Switches off one cellular download setting chosen by the flag, then marks the scheduler running
 * and starts downloading all ayahs through the owning fragment.
 */
package app.ui

import net.cyteria.quran.store.DownloadManager as DownloadScheduler
import net.cyteria.quran.store.SettingsManager
import app.ui.DownloadManagerListFragment as DownloadFragment

class SaveDownloadSettingAction(
    private val enabled: Boolean,
    private val owner: DownloadFragment
) : () -> Unit {

    override fun invoke() {
        // True clears the tafsir cellular setting and false clears the recitation one, so each
        // call writes exactly one setting.
        if (enabled) {
            SettingsManager.Download.instance.setShowTafsirCellular(false)
        } else {
            SettingsManager.Download.instance.setShowRecitationCellular(false)
        }

        DownloadScheduler.running = true
        owner.downloadAllAyahs()
    }
}
