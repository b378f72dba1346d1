/*
 * From an Anko async block, posts a PlayerTrackCallback for the same player and progress to the UI
 * thread, so the delegate receives onDownloadProgress there.
 */
package app.audio

import download.DownloadProgress
import net.cyteria.quran.other.AudioPlayer
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class PlayerTrackTask(
        private val player: AudioPlayer, private val progress: DownloadProgress
) : Function1<AnkoAsyncContext<AudioPlayer>, Unit> {

    override operator fun invoke(scope: AnkoAsyncContext<AudioPlayer>) {
        scope.uiThread(PlayerTrackCallback(player, progress))
    }
}
