/*
 * Downloads one file with AndroidNetworking and tries the urls in order until one succeeds and
 * passes validation. resume() builds a request for the first URL and starts it, with this object
 * as the listener. The library then calls onProgress, and either onDownloadComplete or onError,
 * and those two run completionHandler. completionHandler logs analytics and runs the optional
 * validator. It then marks the task Completed or Failed and posts to the queue listener, or it
 * builds and starts a request for the next URL. Status, error, request and the listeners are read
 * through getters that take lock.
 */
package download

import android.os.Handler
import com.androidnetworking.error.ANError
import app.audio.LocaleFormatter
import app.audio.localeCache
import app.audio.stringCache
import app.model.AnalyticsEvent
import java.io.File
import java.net.URL
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANRequest
import com.androidnetworking.common.Priority
import com.androidnetworking.interfaces.DownloadListener
import com.androidnetworking.interfaces.DownloadProgressListener
import net.cyteria.quran.store.ContentManager
import app.logging.Logger

class DownloadTask(
    val taskId: Int,
    val stopOnValidationFailure: Boolean,
    val urls: List<URL>,
    val expectedSize: Long?,
    val file: File
) : DownloadListener, DownloadProgressListener {

    class TaskListener(val handler: Handler, val callback: (DownloadTask) -> Unit)

    class ProgressListener(val handler: Handler, val callback: (DownloadTask) -> Unit)

    class TaskValidator(val handler: Handler, val validatorCallback:(DownloadTask) -> ValidationResult)

    private val handler = Handler()

    private val lock = java.lang.Object()

    var request: ANRequest? = null
        get() = synchronized(lock) { field }

    var status = DownloadStatus.Ready
        get() = synchronized(lock) { field }
        set(value) {field = value}

    private var bytesDownloaded = 0L
    private var totalBytes: Long? = null

    /**
     * Builds a new snapshot on each read; the total uses the byte count reported by the server,
     * then expectedSize, then 0.
     */
    val progress: DownloadProgress
        get() = synchronized(lock) {
            DownloadProgress(totalBytes ?: expectedSize ?: 0).apply {
                downloaded = bytesDownloaded
            }
        }

    var error: Throwable? = null
        get() = synchronized(lock) { field }
        private set(value) {field = value}

    var validator: TaskValidator? = null

    var progressListener: ProgressListener? = null
        get() = synchronized(lock) { field }

    /**
     * Index into urls of the URL used by the current request.
     */
    private var retryIndex: Int = 0

    var queue: TaskListener? = null
        get() = synchronized(lock) { field }

    var extras: MutableMap<Any?, Any?> = mutableMapOf<Any?, Any?>()
        get() = synchronized(lock) { field }

    init {
        // Rejecting an empty list here means urls.firstOrNull in resume always finds a URL.
        if (urls.isEmpty())
            throw DownloadException.General("Could not create DownloadTask[id:$taskId] with empty list of download URLs")
    }

    /**
     * Saves the download into the file's parent directory under the file's name; it only builds
     * the request, and callers must call startDownload.
     */
    fun initRequest(url: URL) {
        Logger.log("Initialized a request with URL ${url}")

        val request = AndroidNetworking.download(url.toString(), file.parent, file.name)
        request.setTag("downloadTest")
        request.setPriority(Priority.IMMEDIATE)
        // Adds no-cache only once, so repeated requests don't duplicate it.
        request.addHeaders("Cache-Control", "no-cache")

        request.doNotCacheResponse()

        this.request = request.build().apply {
            setDownloadProgressListener(this@DownloadTask)
        }
    }

    private val completionHandler : (ANRequest) -> Unit = label@ { result ->
        Logger.log(3, null, "Running completion handler...")

        // A cancelled task has a null request, so late callbacks stop here.
        if (request == null) return@label

        val host = URL(result.url).host ?: ""
        error?.let {
            if (status != DownloadStatus.Suspended) {
                Logger.error("Encountered an error: $it")

                stringCache.logEvent(AnalyticsEvent.DownloadCompletion("Failed", host))
                stringCache.logEvent(AnalyticsEvent.DownloadFailed(host, it.toString()))
            }
        }

        // A suspended task stops without retrying and without telling the queue.
        if (status == DownloadStatus.Suspended) return@label

        if (error == null) {
            Logger.log(3, null, "Did end without error")
            stringCache.logEvent(AnalyticsEvent.DownloadCompletion("Success", host))

            stringCache.logEvent(AnalyticsEvent.DownloadFinished("Success"))
            localeCache.logEvent(AnalyticsEvent.DownloadFinished("Success"))

            val task = synchronized(lock) { validator }
            task?.let {
                Logger.log(3, null, "Started validation...")

                when(val result = it.validatorCallback(this)) {
                    ValidationResult.Success -> {
                        Logger.log(3, null, "Validation did succeed")
                        status = DownloadStatus.Completed

                        completeTask(this)
                        return@label
                    }
                    is ValidationResult.Failure -> {
                        error = result.error
                        Logger.error("Validation failed with error: $error")

                        if (stopOnValidationFailure) {
                            Logger.log(3, null, "Stopped at validation failure")
                            status = DownloadStatus.Failed
                            completeTask(this)
                            return@label
                        }
                    }
                }
            } ?: run {
                status = DownloadStatus.Completed
                completeTask(this)
                return@label
            }
        }

        // Picks the next URL under the lock; with three URLs and retryIndex 2, nextIndex 3 is out
        // of range and every URL has been tried.
        val newUrl = synchronized(lock) {
            val nextIndex = retryIndex + 1
            if (nextIndex in urls.indices) {
                retryIndex = nextIndex
                urls[retryIndex]
            } else
                null
        }

        if (newUrl != null) {
            Logger.log(3, null, "Will try next URL...")

            initRequest(newUrl)
            request?.startDownload(this)
        } else {
            Logger.log(3, null, "Stopped after trying all URLs")

            // Keeps the last error it saw, or puts a general error in place so the queue always
            // sees a non-null error on failure.
            error = error ?: DownloadException.General("Unknown error")

            // The failure analytics below are logged only while the network is connected.
            if (ContentManager.isNetworkConnected()) {
                stringCache.logEvent(AnalyticsEvent.DownloadFinished("Failed"))
                localeCache.logEvent(AnalyticsEvent.DownloadFinished("Failed"))

                val errorMessage = error?.cause?.message ?: ""
                val timeZone = LocaleFormatter.timeZoneName

                stringCache.logEvent(AnalyticsEvent.DownloadFailedAll(host, errorMessage, timeZone))
                localeCache.logEvent(AnalyticsEvent.DownloadFailedAll(host, errorMessage, timeZone))
            }

            status = DownloadStatus.Failed
            completeTask(this)
        }
    }

    override fun onError(error: ANError?) {
        // Stores the underlying cause, or the ANError itself when it has no cause.
        this.error = error?.cause ?: error
        request?.let { completionHandler(it) }
    }

    /**
     * The parameters follow AndroidNetworking's order: bytes so far, then the total bytes.
     */
    override fun onProgress(p0: Long, p1: Long) {
        bytesDownloaded = p0
        totalBytes = p1

        // Calls the listener directly on the calling thread instead of posting to the listener's
        // handler.
        progressListener?.let { it.callback(this) }
    }

    override fun onDownloadComplete() {
        // Clearing the error sends completionHandler down the success path.
        error = null
        request?.let { completionHandler(it) }
    }

    fun cancel() {
        Logger.log(3, null, "Canceled")

        status = DownloadStatus.Canceled
        request?.cancel(true)
        request = null
        // With request null and retryIndex reset, a later resume builds a fresh request from the
        // first URL.
        retryIndex = 0
    }

    private fun completeTask(task: DownloadTask) {
        // Posts to the queue listener's handler, which is the queue's handler when a DownloadQueue
        // owns the task.
        queue?.let { it.handler.post(TaskNotifier(it, task, 1)) }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DownloadTask) return false

        return taskId == other.taskId
    }

    override fun hashCode(): Int {
        return taskId
    }

    override fun toString(): String {
        return "DownloadTask[identifier:$taskId]"
    }

    fun resume() {
        // Active, Completed and Failed tasks ignore resume. A Suspended task always restarts from
        // the first URL, while a Ready or Canceled task reuses any request it already has.
        if (status in arrayOf(DownloadStatus.Ready, DownloadStatus.Suspended, DownloadStatus.Canceled)) {
            val isRestarting = status == DownloadStatus.Suspended

            Logger.log(3, null, "Resumed")

            status = DownloadStatus.Active

            if (request == null || isRestarting) {
                val newUrl = urls.firstOrNull() ?: throw Exception("No download URL provided to $this")
                synchronized(lock) { retryIndex = 0 }
                initRequest(newUrl)
            }

            request?.startDownload(this)
        }
    }

    sealed class DownloadException : Throwable() {
        data class General(val internalDescription: String?) : DownloadException()
    }
}
