/*
 * Progress callback for an AudioPart: it records progress in jobInfos and downloadInfos, posts a
 * listener task and republishes the service progress.
 */
package net.cyteria.quran.store

import download.DownloadProgress

class ProgressUpdateHandler(
    private val store: DownloadManager,
    private val key: DownloadManager.AudioPart
) : (DownloadProgress) -> Unit {
    override fun invoke(progress: DownloadProgress) {
        // An update whose fraction is exactly 0.0 is dropped, so nothing is recorded or published
        // for it.
        if (progress.fraction != 0.0) {
            store.jobInfos[key.id] = progress
            store.downloadInfos[key.id] = progress
            DownloadManager.let {
                it.postTask(NotifyListeners(key, progress))
                DownloadManager.service?.publishProgress(it.downloadInfos, false)
            }
        }
    }
}
