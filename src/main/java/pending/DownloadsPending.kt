package net.cyteria.quran.store

import android.os.Handler
import android.os.Looper
import app.recitation.AudioSegment
import app.recitation.Recitation
import download.DownloadProgress

// TEMPORARY stand-ins for store/ContentManager.kt, store/DownloadManager.kt,
// store/StopDownloadsTask.java and store/SuspendDownloadsTask.java (wait-listed, the download
// job's): only the members the player calls. No download runs: every queue answers "nothing to
// download" (null), so the player plays the files already on disk and reports a missing one.
// Delete each when the real class is brought in.
object ContentManager {
    enum class DownloadKind {
        AudioSegment,
        Timing,
        Bismillah,
        Translation,
        Tafsir
    }

    class ProgressCallback(val queue: Handler, val closure: ((DownloadProgress) -> Unit))
    class ResultCallback(val queue: Handler, val closure: ((Result) -> Unit))

    fun cancelQueue(queueId: Int, kind: DownloadKind) {}

    fun createAudioQueue(segments: List<AudioSegment>, savePermanently: Boolean,
                         skipDownloaded: Boolean, checkForValidity: Boolean,
                         workerCount: Int, progressCallback: ProgressCallback?,
                         completionCallback: ResultCallback?): Int? = null

    fun createTimingQueue(recitations: List<Recitation>, skipDownloaded: Boolean,
                          checkForValidity: Boolean, workerCount: Int,
                          progressCallback: ProgressCallback?,
                          completionCallback: ResultCallback?): Int? = null
}

object DownloadManager {
    val handler: Handler = Handler(Looper.getMainLooper())
}

object StopDownloadsTask : Runnable {
    val INSTANCE: Runnable get() = this
    override fun run() {}
}

object SuspendDownloadsTask : Runnable {
    val INSTANCE: Runnable get() = this
    override fun run() {}
}
