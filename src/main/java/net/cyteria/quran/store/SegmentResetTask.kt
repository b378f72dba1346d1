/*
 * Reports a timing update for the target job to each DownloadManager listener; a target that is
 * not a RecitationJob throws ClassCastException.
 */
package net.cyteria.quran.store

import net.cyteria.quran.store.DownloadManager.RecitationJob
import net.cyteria.quran.store.DownloadManager.Job

class SegmentResetTask(private val target: Job) : () -> Unit {
    override fun invoke() {
        for (currentListener in DownloadManager.listeners.toList()) {
            // iterates over a copy of the listeners
            currentListener.onTimingUpdated(target as RecitationJob)
        }
    }
}
