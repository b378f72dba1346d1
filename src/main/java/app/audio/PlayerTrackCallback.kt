/*
 * Passes the stored download progress to the player's delegate, if one is set, and ignores the
 * invoked argument.
 */
package app.audio

import download.DownloadProgress
import net.cyteria.quran.other.AudioPlayer

internal class PlayerTrackCallback(
        private val player: AudioPlayer, private val progress: DownloadProgress
): Function1<AudioPlayer, Unit> {

    override operator fun invoke(it: AudioPlayer) {
        player.delegate?.onDownloadProgress(player, progress)
    }
}
