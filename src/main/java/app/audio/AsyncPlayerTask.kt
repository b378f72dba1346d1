/*
 * Runs inside an Anko async block and hands a PlayerStateNotifier to uiThread, so the player's
 * delegate hears of playback start on the main thread.
 */
package app.audio

import net.cyteria.quran.other.AudioPlayer
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class AsyncPlayerTask(private val player: AudioPlayer) : (AnkoAsyncContext<AudioPlayer>) -> Unit {
    override fun invoke(scope: AnkoAsyncContext<AudioPlayer>) {
        scope.uiThread(PlayerStateNotifier(player))
    }
}
