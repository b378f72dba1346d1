/*
 * On an error, first stops the player's playback, then reports the error through the player.
 */
package app.audio

import net.cyteria.quran.other.AudioPlayer

internal class PlayerErrorAction(private val player: AudioPlayer) : (Error) -> Unit {
    override fun invoke(error: Error) {
        player.stopPlayback()
        player.reportPlaybackError(error)
    }
}
