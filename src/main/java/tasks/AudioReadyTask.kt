package tasks

import app.audio.PlayerErrorTask
import net.cyteria.quran.other.AudioPlayer
import org.jetbrains.anko.doAsync

/**
 * Posted once the audio of the current ayah is downloaded: builds the players and starts the next
 * one. If that fails, playback stops and the error reaches the player's listener.
 */
class AudioReadyTask(private val player: AudioPlayer, private val error: Throwable?) : Runnable {
    override fun run() {
        try {
            player.initializePlayers()
            player.playNext()
        } catch (e: Throwable) {
            player.stopPlayback()
            player.doAsync(null, PlayerErrorTask(player, (error ?: e).let { it as? Error ?: Error(it) }))
        }
    }
}
