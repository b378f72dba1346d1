/*
 * Handles the outcome of a download. It first dismisses the progress HUD if there is one. On
 * success it goes straight to audio extraction for the stored ayah range and resource types. On
 * error it refreshes fragment playback and recomputes the total recitation size: if that progress
 * reports complete, the callback runs, otherwise a download-failed dialog is shown.
 */
package net.cyteria.quran.view.activity

import download.DownloadProgress
import net.cyteria.quran.other.ResourceType
import net.cyteria.quran.store.AyahRange
import net.cyteria.quran.store.ContentManager
import net.cyteria.quran.store.Result
import app.quran.AyahGroup
import app.recitation.Recitation

class DownloadResultHandler(private val activity: MainActivity, private val chapters: List<Recitation>, private val reader: AyahGroup, private val callback: () -> Unit, private val store: AyahRange, private val items: Set<ResourceType>) : Function1<Result, Unit> {

    override fun invoke(result: Result) {
        activity.progressHud?.dismiss()
        if (result.error != null) {
            activity.updateFragmentsPlayback()
            var progress: DownloadProgress? = null
            // A throwing size check leaves progress null, so it is treated as incomplete and leads
            // to the failure dialog.
            try {
                progress = ContentManager.getTotalRecitationSize(chapters, reader, true, true)
            } catch (throwable: Throwable) {
                // Ignored
            }
            if (progress != null && progress.isComplete()) {
                callback()
            } else {
                activity.showDownloadFailedDialog()
            }
        } else {
            activity.prepareAudioExtraction(store, items)
        }
    }
}
