/*
 * Logs the what and extra codes of a FilePlayer error, then reports that item to the player as
 * finished with false, and always returns true.
 */
package app.audio

import logging.Logger
import net.cyteria.quran.other.AudioPlayer

internal class ErrorListenerSetter(private val player: AudioPlayer) : (FilePlayer, Int, Int) -> Boolean {
    override fun invoke(filePlayer: FilePlayer, what: Int, extra: Int): Boolean {
        Logger.getInstance().d("setOnErrorListener $what, $extra")
        player.didFinishPlaying(filePlayer, false)
        return true
    }
}
