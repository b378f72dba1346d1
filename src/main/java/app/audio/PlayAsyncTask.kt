/*
 * Run as an Anko async block, it sends the chosen ayah and recitation to the player's delegate on
 * the UI thread, and does nothing when no delegate is set.
 */
package app.audio

import app.quran.Ayah
import app.recitation.Recitation
import net.cyteria.quran.other.AudioPlayer
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class PlayAsyncTask(private val player: AudioPlayer, private val item: Ayah, private val kind: Recitation) : (AnkoAsyncContext<AudioPlayer>) -> Unit {
    override fun invoke(async: AnkoAsyncContext<AudioPlayer>) {
        async.uiThread { player.delegate?.onAyahSelected(player, item, kind) }
    }
}
