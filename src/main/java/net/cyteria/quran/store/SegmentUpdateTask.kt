package net.cyteria.quran.store

import net.cyteria.quran.store.DownloadQueue.AudioPart
import net.cyteria.quran.store.DownloadQueue.Job

class SegmentUpdateTask(private val target: Job) : () -> Unit {
    override fun invoke() {
        // iterate over a copy of the listeners
        for (currentListener in DownloadQueue.listeners.toList()) {
            // The cast throws ClassCastException when target is not an AudioPart.
            currentListener.onDownloadFinished(target as AudioPart)
        }
    }
}
