/*
 * Snapshots DownloadManager's listeners with toList, then reports the stored AudioPart to each
 * through onDownloadCancelled.
 */
package net.cyteria.quran.store

internal class ThemeChangeNotifier(private val callback: DownloadManager.AudioPart) : () -> Unit {
    override fun invoke() {
        DownloadManager.listeners.toList().forEach {
            it.onDownloadCancelled(callback)
        }
    }
}
