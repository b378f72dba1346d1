/*
 * Progress callback for a RecitationJob: it stores the latest progress under the job id, then
 * posts a task that notifies the listeners.
 */
package net.cyteria.quran.store

import download.DownloadProgress

class ProgressListener(
    private val store: DownloadManager,
    private val key: DownloadManager.RecitationJob
) : (DownloadProgress) -> Unit {
    override fun invoke(progress: DownloadProgress) {
        store.jobInfos[key.id] = progress
        DownloadManager.let {
            it.postTask(NotifyProgressListeners(key, progress))
        }
    }
}
