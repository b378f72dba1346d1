package app.audio

import net.cyteria.quran.other.AudioPlayer

class AsyncStateLauncher(
    private val player: AudioPlayer,
    private val error: Error
) : (af.a_2<AudioPlayer>) -> Unit {
    /**
     * Passes the stored error to onStreamError. Nothing happens when player.player is null.
     */
    override fun invoke(mayBe: af.a_2<AudioPlayer>) {
        af.b_2.c(mayBe) {
            player.player?.onStreamError(player, error)
        }
    }
}
