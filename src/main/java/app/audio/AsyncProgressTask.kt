/*
 * Carries a position and duration in seconds from a background Anko block to the UI thread, where
 * PlayerProgressNotifier passes them to the player's delegate as a progress update.
 */
package app.audio

import net.cyteria.quran.other.AudioPlayer
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class AsyncProgressTask(private val player: AudioPlayer, private val positionSeconds: Double, private val durationSeconds: Double) : (AnkoAsyncContext<AudioPlayer>) -> Unit {
    override fun invoke(scope: AnkoAsyncContext<AudioPlayer>) {
        scope.uiThread(PlayerProgressNotifier(player, positionSeconds, durationSeconds))
    }
}
