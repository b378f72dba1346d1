/*
 * Reports the stored inconsistent-state error as a load error to the captured player's delegate.
 */
package net.cyteria.quran.other

class PlaybackStateAction(private val player: AudioPlayer, private val state: AudioPlayer.PlaybackError.InconsistentState)
    : Function1<AudioPlayer, Unit> {
    override fun invoke(it: AudioPlayer) {
        player.delegate?.onLoadError(player, state)
    }
}
