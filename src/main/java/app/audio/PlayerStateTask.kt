/*
 * From an Anko async block, posts a PlayerStateHandler for the same player and error to the UI
 * thread, so onLoadError reaches the delegate there.
 */
package app.audio

import net.cyteria.quran.other.AudioPlayer
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class PlayerStateTask(
        private val player: AudioPlayer, private val error: Error?
) : Function1<AnkoAsyncContext<AudioPlayer>, Unit> {

    override operator fun invoke(scope: AnkoAsyncContext<AudioPlayer>) {
        scope.uiThread(PlayerStateHandler(player, error))
    }
}
