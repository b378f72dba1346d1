/*
 * When invoked, it tells the wrapped player's delegate, if one is set, that playback has
 * completed.
 */
package app.audio

import net.cyteria.quran.other.AudioPlayer

class PlayerReleaseAction(private val player: AudioPlayer) :
    Function1<AudioPlayer, Unit> {

    override fun invoke(audioPlayer: AudioPlayer) {
        player.delegate?.onPlaybackCompleted(player)
    }
}
