/*
 * Task that forwards an AudioPart's progress to each registered listener, looping over a copy so
 * listeners can change mid-loop.
 */
package net.cyteria.quran.store

import download.DownloadProgress

class NotifyListeners(
    private val key: DownloadManager.AudioPart,
    private val progress: DownloadProgress
) : () -> Unit {
    override fun invoke() {
        DownloadManager.listeners.toList().forEach {
            it.onDownloadProgress(key, progress)
        }
    }
}
