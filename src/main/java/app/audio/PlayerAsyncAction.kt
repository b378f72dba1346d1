package app.audio

import net.cyteria.quran.other.AudioPlayer
import util.async.Async
import util.async.AsyncScope

class PlayerAsyncAction(private val player: AudioPlayer) :
    Function1<AsyncScope, Unit> {

    override fun invoke(scope: AsyncScope) {
        // Runs the stop notifier asynchronously inside the given scope.
        Async.doAsync(
            scope,
            PlayerStopNotifier(player)
        )
    }
}
