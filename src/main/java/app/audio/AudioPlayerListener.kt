/*
 * Receives the events an AudioPlayer reports: ayah selection and start, playback state changes,
 * progress, download progress and several kinds of error. PlayerStateNotifier, PlayerStopNotifier
 * and PlayerProgressNotifier call it through the player's nullable delegate.
 */
package app.audio

import download.DownloadProgress
import net.cyteria.quran.other.AudioPlayer
import app.quran.Ayah
import app.recitation.Recitation

interface AudioPlayerListener {
    fun onAyahSelected(player: AudioPlayer, ayah: Ayah, recitation: Recitation)
    /**
     * The Error parameters here are nullable, so an implementation must handle a failure that
     * carries no Error.
     */
    fun onStreamError(player: AudioPlayer, error: Error?)
    fun onLoadError(player: AudioPlayer, error: Error?)
    fun onPlaybackStarted(player: AudioPlayer)
    fun onPlaybackPaused(player: AudioPlayer)
    fun onPlaybackStopped(player: AudioPlayer)
    fun onPlaybackCompleted(player: AudioPlayer)
    fun onProgressUpdate(player: AudioPlayer, position: Double, duration: Double)
    fun onDownloadProgress(player: AudioPlayer, progress: DownloadProgress)
    fun onNetworkError(player: AudioPlayer, error: Error?)
    fun onDecodeError(player: AudioPlayer, error: Error?)
    fun onAyahStarted(player: AudioPlayer, index: Int, ayahs: List<Ayah>, recitation: Recitation)
}
