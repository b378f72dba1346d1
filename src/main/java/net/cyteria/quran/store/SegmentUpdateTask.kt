/*
 * Reports a finished download of the target to each DownloadManager listener; a target that is not
 * an AudioPart throws ClassCastException.
 */
package net.cyteria.quran.store

import net.cyteria.quran.store.DownloadManager.AudioPart
import net.cyteria.quran.store.DownloadManager.Job

class SegmentUpdateTask(private val target: Job) : () -> Unit {
    override fun invoke() {
        // iterate over a copy of the listeners
        for (currentListener in DownloadManager.listeners.toList()) {
            currentListener.onDownloadFinished(target as AudioPart)
        }
    }
}
