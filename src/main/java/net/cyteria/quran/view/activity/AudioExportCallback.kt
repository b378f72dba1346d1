package net.cyteria.quran.view.activity

import android.content.Intent
import androidx.core.content.FileProvider
import app.audio.AudioItemCallback
import app.audio.Mp3Exporter
import app.quran.ui.ProgressUpdateTask
import java.io.File

/**
 * The reader's side of an MP3 export: the HUD follows the progress (ProgressUpdateTask), the
 * finished file is offered to the share sheet through the app's FileProvider, and a failed export
 * ends in the download failure alert.
 */
class AudioExportCallback(private val activity: MainActivity) : AudioItemCallback {

    override fun onExportProgress(exporter: Mp3Exporter, progress: Float) {
        ProgressUpdateTask(activity, progress).run()
    }

    override fun onExportComplete(exporter: Mp3Exporter, file: File) {
        activity.progressHud?.dismiss()
        val uri = FileProvider.getUriForFile(activity, "net.cyteria.quran_persian.fileprovider", file)
        val share = Intent(Intent.ACTION_SEND).setType("audio/mpeg")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, exporter.buildTitle())
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(share, ""))
    }

    override fun onExportError(exporter: Mp3Exporter, error: Error) {
        activity.progressHud?.dismiss()
        activity.showDownloadFailedDialog()
    }
}
