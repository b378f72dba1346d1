package app.ui

import net.cyteria.quran.store.DownloadScheduler
import net.cyteria.quran.store.SettingsManager

class SaveDownloadSettingAction(
    private val enabled: Boolean,
    private val owner: DownloadFragment
) : () -> Unit {

    override fun invoke() {
        // true clears the tafsir cellular flag, and false clears the recitation one. The download
        // runs in both cases.
        if (enabled) {
            SettingsManager.Download.instance.showTafsirCellular = false
        } else {
            SettingsManager.Download.instance.showRecitationCellular = false
        }

        DownloadScheduler.running = true
        owner.downloadAllAyahs()
    }
}
