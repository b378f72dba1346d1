/*
 * Tells the player that the given FilePlayer item finished playing, passing true.
 */
package app.audio

import net.cyteria.quran.other.AudioPlayer

internal class PlayerStartAction(private val player: AudioPlayer, private val item: FilePlayer) : () -> Unit {
    override fun invoke() {
        player.didFinishPlaying(item, true)
    }
}
