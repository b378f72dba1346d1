/*
 * Passes the stored load error to the player's delegate, if one is set, and ignores the invoked
 * argument.
 */
package app.audio

import net.cyteria.quran.other.AudioPlayer

internal class PlayerStateHandler(
        private val player: AudioPlayer, private val error: Error?
): Function1<AudioPlayer, Unit> {

    override operator fun invoke(it: AudioPlayer) {
        player.delegate?.onLoadError(player, error)
    }
}
