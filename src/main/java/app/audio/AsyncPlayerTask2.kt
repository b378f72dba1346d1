/*
 * Run as an Anko async block, it passes the AudioPlayer to PlayerReleaseAction on the UI thread.
 */
package app.audio

import net.cyteria.quran.other.AudioPlayer
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class AsyncPlayerTask2(private val player: AudioPlayer) : (AnkoAsyncContext<AudioPlayer>) -> Unit {
    override fun invoke(async: AnkoAsyncContext<AudioPlayer>) {
        async.uiThread(PlayerReleaseAction(player))
    }
}
