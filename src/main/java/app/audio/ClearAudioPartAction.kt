/*
 * Starts a download for the part bound to the holder, first switching an unfinished progress
 * button to indeterminate mode.
 */
package app.audio

import net.cyteria.quran.store.DownloadManager as DownloadScheduler

class ClearAudioPartAction(private val holder: DownloadViewHolder) : () -> Unit {
    override fun invoke() {
        // The value is saved and written back around setIndeterminate so the mode switch keeps the
        // shown percentage; at 100 the mode is left alone.
        if (holder.progressView.currentProgress < 100) {
            val progress = holder.progressView.currentProgress
            holder.progressView.setIndeterminate()
            holder.progressView.currentProgress = progress
        }
        // Begin download
        DownloadScheduler.enqueue(holder.audioPart, null)
    }
}
