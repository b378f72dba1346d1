package net.cyteria.quran.store

import download.DownloadProgress

class NotifyProgressListeners(
    private val key: DownloadManager.DownloadTask,
    private val progress: DownloadProgress
) : () -> Unit {
    override fun invoke() {
        // Iterates a copy, so callbacks may unregister without disturbing the loop.
        DownloadManager.instance.listeners.toList().forEach {
            it.onTimingProgress(key, progress)
        }
    }
}
