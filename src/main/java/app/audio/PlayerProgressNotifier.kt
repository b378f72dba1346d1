/*
 * Forwards the stored position and duration to the delegate of the constructor's player; the
 * invoke argument is ignored, and nothing happens without a delegate.
 */
package app.audio

import net.cyteria.quran.other.AudioPlayer

internal class PlayerProgressNotifier(private val player: AudioPlayer, private val positionSeconds: Double, private val durationSeconds: Double) : (AudioPlayer) -> Unit {
    override fun invoke(audioPlayer: AudioPlayer) {
        player.delegate?.onProgressUpdate(player, positionSeconds, durationSeconds)
    }
}
