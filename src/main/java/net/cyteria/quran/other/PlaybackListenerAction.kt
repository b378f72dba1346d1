/*
 * Reports a pause of the captured player to its delegate and ignores the player passed to invoke.
 */
package net.cyteria.quran.other

class PlaybackListenerAction(private val player: AudioPlayer)
    : Function1<AudioPlayer, Unit> {
    override fun invoke(it: AudioPlayer) {
        player.delegate?.onPlaybackPaused(player)
    }
}
