/*
 * Posts a network-error report to the player's delegate on the UI thread from an Anko async block;
 * nothing is reported while the delegate is null.
 */
package app.audio

import net.cyteria.quran.other.AudioPlayer
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class AsyncErrorLauncher(private val player: AudioPlayer, private val error: Error?)
    : (AnkoAsyncContext<AudioPlayer>) -> Unit {
    override fun invoke(mayBe: AnkoAsyncContext<AudioPlayer>) {
        mayBe.uiThread {
            player.delegate?.onNetworkError(player, error)
        }
    }
}
