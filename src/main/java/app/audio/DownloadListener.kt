/*
 * Callbacks for the download rows in the list; only the start step has a default.
 */
package app.audio

import net.cyteria.quran.store.DownloadManager as DownloadScheduler

/**
 * Each callback receives the row's holder together with the part it shows.
 */
interface DownloadListener {
    fun onPartSelected(
        holder: DownloadViewHolder,
        part: DownloadScheduler.AudioPartJob
    )

    fun onPartDelete(
        holder: DownloadViewHolder,
        part: DownloadScheduler.AudioPartJob
    )

    fun onPartDownload(
        holder: DownloadViewHolder,
        part: DownloadScheduler.AudioPartJob
    )

    /** Starts the part's download once any cellular prompt is answered. */
    fun onPartDownloadStart(holder: DownloadViewHolder, part: DownloadScheduler.AudioPartJob) = ClearAudioPartAction(holder).invoke()
}
