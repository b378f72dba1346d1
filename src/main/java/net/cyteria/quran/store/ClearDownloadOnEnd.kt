/*
 * Completion callback for an AudioPart download. It removes every record of the part from
 * DownloadManager and publishes the final progress. It then reports the result's error, which is
 * null on Success, and starts the waiting jobs.
 */
package net.cyteria.quran.store

class ClearDownloadOnEnd(
    private val store: DownloadManager,
    private val key: DownloadManager.AudioPart
) : (Result) -> Unit {
    override fun invoke(endResult: Result) {
        store.let { store ->
            store.segmentIds.remove(key.id)
            store.jobInfos.remove(key.id)
            store.activeJobs.removeAll(SegmentMatcher(key))
            store.waitingJobs.removeAll(ItemMatcher(key))

            DownloadManager.also {
                DownloadManager.service?.publishProgress(it.downloadInfos, true)
            }

            DownloadManager.notifyAudioError(key, endResult.error)
            store.startWaiting()
        }
    }
}
