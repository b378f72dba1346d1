/*
 * Tells the captured player's delegate that an ayah range has started, passing the stored chapter,
 * ayahs and recitation. The player argument to invoke is ignored.
 */
package net.cyteria.quran.other

import app.quran.Ayah
import app.recitation.Recitation

class PlaybackRangeAction(
    private val player: AudioPlayer,
    private val chapter: Int,
    private val ayahs: List<Ayah>,
    private val kind: Recitation
) : Function1<AudioPlayer, Unit> {

    override fun invoke(it: AudioPlayer) {
        player.delegate?.onAyahStarted(
            player,
            chapter,
            ayahs,
            kind
        )
    }
}
