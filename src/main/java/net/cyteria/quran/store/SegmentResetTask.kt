package net.cyteria.quran.store

import net.cyteria.quran.store.DownloadQueue.DownloadTask
import net.cyteria.quran.store.DownloadQueue.Job

class SegmentResetTask(private val target: Job) : () -> Unit {
    override fun invoke() {
        for (currentListener in DownloadQueue.listeners.toList()) {
            // iterates over a copy of the listeners
            currentListener.onTimingUpdated(target as DownloadTask)
        }
    }
}
