/*
 * From an Anko async block, posts a PlayerErrorReporter for the same player and error to the UI
 * thread, so onDecodeError reaches the delegate there.
 */
package app.audio

import net.cyteria.quran.other.AudioPlayer
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class PlayerErrorTask(
        private val player: AudioPlayer, private val error: Error?
) : Function1<AnkoAsyncContext<AudioPlayer>, Unit> {

    override operator fun invoke(scope: AnkoAsyncContext<AudioPlayer>) {
        scope.uiThread(PlayerErrorReporter(player, error))
    }
}
