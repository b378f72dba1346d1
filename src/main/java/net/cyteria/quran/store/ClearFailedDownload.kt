/*
 * Completion callback for a RecitationJob download. It clears the job's id, info, active and
 * waiting entries, then reports the outcome and starts the waiting jobs.
 */
package net.cyteria.quran.store

class ClearFailedDownload(
    private val store: DownloadManager,
    private val key: DownloadManager.RecitationJob
) : (Outcome<java.io.File, Error>) -> Unit {
    override fun invoke(endResult: Outcome<java.io.File, Error>) {
        store.let { store ->
            store.segmentIds.remove(key.id)
            store.jobInfos.remove(key.id)
            store.activeJobs.removeAll(SegmentMatcher(key))
            store.waitingJobs.removeAll(ItemMatcher(key))

            // Only a FailureResult supplies a reason; any other outcome is reported with a null
            // error.
            DownloadManager.notifyRecitationError(key, (endResult as? FailureResult<*>)?.reason as Error?)
            store.startWaiting()
        }
    }
}
