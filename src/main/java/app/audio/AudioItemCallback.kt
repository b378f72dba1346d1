/*
 * Callbacks an Mp3Exporter reports to: progress as a float, the finished file, or an error.
 */
package app.audio

import java.io.File

interface AudioItemCallback {
    fun onExportProgress(exporter: Mp3Exporter, progress: Float)
    fun onExportComplete(exporter: Mp3Exporter, file: File)
    fun onExportError(exporter: Mp3Exporter, error: Error)
}
