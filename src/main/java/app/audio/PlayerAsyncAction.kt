/*
 * Handed an AnkoAsyncContext, it schedules a PlayerStopNotifier for the wrapped player on the UI
 * thread through uiThread.
 */
package app.audio

import net.cyteria.quran.other.AudioPlayer
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class PlayerAsyncAction(private val player: AudioPlayer) :
    Function1<AnkoAsyncContext<AudioPlayer>, Unit> {

    override fun invoke(scope: AnkoAsyncContext<AudioPlayer>) {
        scope.uiThread(
            PlayerStopNotifier(player)
        )
    }
}
