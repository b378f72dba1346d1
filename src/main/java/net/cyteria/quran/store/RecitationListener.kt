package net.cyteria.quran.store

import download.DownloadProgress
import net.cyteria.quran.store.DownloadManager.AudioPart
import net.cyteria.quran.store.DownloadManager.DownloadTask

/**
 * Timing callbacks other than onTimingFailed default to no-ops; the download, error, playback and
 * reset callbacks must be implemented.
 */
interface RecitationListener {
    fun onDownloadStarted(audioPart: AudioPart)
    fun onDownloadCancelled(audioPart: AudioPart)
    fun onDownloadFinished(audioPart: AudioPart)
    fun onDownloadProgress(audioPart: AudioPart, progress: DownloadProgress)
    fun onAudioError(audioPart: AudioPart, error: Throwable)
    fun onPlaybackCompleted()

    fun onTimingAdded(recitationTiming: DownloadTask) {}
    fun onTimingUpdated(recitationTiming: DownloadTask) {}
    fun onTimingRemoved(recitationTiming: DownloadTask) {}
    fun onTimingFailed(timing: DownloadTask, error: Error)
    fun onTimingProgress(recitationTiming: DownloadTask, progress: DownloadProgress) {}
    fun onReset()
}
