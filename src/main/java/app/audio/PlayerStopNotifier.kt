/*
 * Tells the constructor's player's delegate that playback stopped; does nothing when the delegate
 * is null.
 */
package app.audio

import net.cyteria.quran.other.AudioPlayer

internal class PlayerStopNotifier(private val player: AudioPlayer) : (AudioPlayer) -> Unit {
    override fun invoke(audioPlayer: AudioPlayer) {
        player.delegate?.onPlaybackStopped(player)
    }
}
