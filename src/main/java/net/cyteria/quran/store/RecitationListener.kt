/*
 * Callback contract for audio part downloads, playback completion and recitation timing jobs. Four
 * timing callbacks have empty defaults. Implementers must still supply the audio callbacks,
 * onPlaybackCompleted, onTimingFailed and onReset.
 */
package net.cyteria.quran.store

import download.DownloadProgress
import net.cyteria.quran.store.DownloadManager.AudioPart
import net.cyteria.quran.store.DownloadManager.RecitationJob

interface RecitationListener {
    fun onDownloadStarted(audioPart: AudioPart)
    fun onDownloadCancelled(audioPart: AudioPart)
    fun onDownloadFinished(audioPart: AudioPart)
    fun onDownloadProgress(audioPart: AudioPart, progress: DownloadProgress)
    fun onAudioError(audioPart: AudioPart, error: Throwable?)
    fun onPlaybackCompleted()

    fun onTimingAdded(recitationTiming: RecitationJob) {}
    fun onTimingUpdated(recitationTiming: RecitationJob) {}
    fun onTimingRemoved(recitationTiming: RecitationJob) {}
    fun onTimingFailed(timing: RecitationJob, error: Error?)
    fun onTimingProgress(recitationTiming: RecitationJob, progress: DownloadProgress) {}
    fun onReset()
}
