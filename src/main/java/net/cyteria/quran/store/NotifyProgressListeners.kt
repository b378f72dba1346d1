/*
 * Task that forwards a RecitationJob's progress to each listener's onTimingProgress, looping over
 * a copy so the set can change mid-loop.
 */
package net.cyteria.quran.store

import download.DownloadProgress

class NotifyProgressListeners(
    private val key: DownloadManager.RecitationJob,
    private val progress: DownloadProgress
) : () -> Unit {
    override fun invoke() {
        DownloadManager.listeners.toList().forEach {
            it.onTimingProgress(key, progress)
        }
    }
}
