/*
 * Copies DownloadManager's listeners with toList, then passes the stored RecitationJob to each
 * one's onTimingRemoved.
 */
package net.cyteria.quran.store

internal class ThemeSettingNotifier(private val callback: DownloadManager.RecitationJob) : () -> Unit {
    override fun invoke() {
        DownloadManager.listeners.toList().forEach {
            it.onTimingRemoved(callback)
        }
    }
}
