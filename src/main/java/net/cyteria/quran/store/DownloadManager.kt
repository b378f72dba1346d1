/*
 * Queues two kinds of download job, audio for an AyahGroup under one recitation and timing data
 * for a recitation, and runs at most maxConcurrent (one) of them at a time. enqueue starts a job
 * directly when a slot is free and otherwise appends it to waitingJobs. start hands the work to
 * ContentManager, stores the returned queue or task id in segmentIds and only then adds the job to
 * activeJobs. The remove and clear methods cancel that queue, drop the job's bookkeeping and call
 * startWaiting to pull the next job. Listener callbacks go through postTask to the main thread,
 * and stopIfIdle resets state and stops the service once nothing is queued.
 */
package net.cyteria.quran.store

import app.logging.Logger
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Parcelable
import android.os.Process
import androidx.core.app.NotificationCompat
import app.recitation.AudioSegment
import app.recitation.Recitation
import download.DownloadProgress
import net.cyteria.quran.App
import net.cyteria.quran.view.activity.AppBarActivity
import net.cyteria.quran_persian.R
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import app.quran.AyahGroup

object DownloadManager {
    //* Data structures *//
    interface Job { val id : String }
    /**
     * Equality looks only at the id string, so two parts match when the container uniqueId and
     * recitation id match. For uniqueId 5 and recitation id 2 the id is
     * "AyahContainer-5-Recitation-2" and the hash is 5 * 31 + 2 = 157.
     */
    data class AudioPart(val ayahContainer: AyahGroup, val recitation: Recitation) : Job {
        /**
         * Rebuilt on every read; this string is the key used in segmentIds, jobInfos and
         * downloadInfos and in the isActive and isWaiting checks.
         */
        override val id get() = "AyahContainer-" + ayahContainer.uniqueId + "-Recitation-" + recitation.id
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            val part = other as? AudioPart ?: return false
            return id == part.id
        }
        override fun hashCode(): Int {
            return ayahContainer.uniqueId * 31 + recitation.id
        }
    }
    /**
     * Two timing jobs are equal when their recitation ids match, and the hash is that id itself.
     */
    data class RecitationJob(val recitation: Recitation) : Job {
        override val id get() = "Recitation-" + recitation.id
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            val job = other as? RecitationJob ?: return false
            return id == job.id
        }
        override fun hashCode(): Int { return recitation.id }
        override fun toString(): String = "RecitationTiming(recitation=$recitation)"
    }
    enum class JobType { RecitationTiming, AudioPart, Progress, Error }
    typealias AudioPartJob = AudioPart
    /**
     * Lets Java callers reach the singleton as a field.
     */
    @JvmField val instance = this

    //* State *//
    private val lock = Any()
    // Whether the download manager is running
    @JvmField var running = false
    // The foreground service running the downloads
    var service: DownloadManagerService? = null
    /**
     * Holds the main looper only until init runs, which swaps in a background looper;
     * ContentManager progress and completion callbacks are delivered on whatever handler is
     * current when start runs.
     */
    var handler : Handler = Handler(Looper.getMainLooper())
    // Number of concurrent downloads at any one time
    private const val maxConcurrent = 1

    var activeRecitations: MutableList<Recitation> = mutableListOf()
    /**
     * Listeners are always copied with toList before being notified, so a listener may add or
     * remove itself during a callback.
     */
    val listeners = mutableSetOf<RecitationListener>()

    // Map of job IDs to the IDs of their download queues
    private var segmentIdsStore = mutableMapOf<String, Int>()
    /**
     * The lock covers only the read of the reference. Callers then read and change the returned
     * map without holding it, the same as for the three getters below.
     */
    val segmentIds get() = synchronized(lock) { segmentIdsStore }

    // Map of active job IDs to job information
    private var jobInfosStore = mutableMapOf<String, DownloadProgress>()
    val jobInfos get() = synchronized(lock) { jobInfosStore }

    // Array of all pending jobs
    private var waitingJobsStore = mutableListOf<Job>()
    val waitingJobs get() = synchronized(lock) { waitingJobsStore }

    // Array of all active jobs
    private var activeJobsStore = mutableListOf<Job>()
    val activeJobs get() = synchronized(lock) { activeJobsStore }

    // Download Information for Ayah Container
    private var downloadInfosStore : MutableMap<String, DownloadProgress> = mutableMapOf()
    val downloadInfos get() = synchronized(lock) { downloadInfosStore }

    init {
        val prefFileName = "net.cyteria." + ContentManager::class.java.name

        // Start thread for downloads without blocking main thread
        val handlerThread = HandlerThread("DownloadManagerService", Process.THREAD_PRIORITY_BACKGROUND)
        handlerThread.start()
        // The looper is available only after start(), so the thread must be started before the
        // Handler is built.
        handler = Handler(handlerThread.looper)

    }

    /**
     * Listeners hear about the error asynchronously on the main thread. stopIfIdle then acts only
     * if both job lists are already empty, since the failed job is not removed here.
     */
    @JvmStatic
    fun notifyAudioError(audioPart: AudioPart, error: Throwable?) {
        postTask {
            listeners.toList().forEach{ it.onAudioError(audioPart, error) }
        }
        stopIfIdle()
    }

    /**
     * Unlike the audio variant, this does not call stopIfIdle.
     */
    @JvmStatic
    fun notifyRecitationError(job: RecitationJob, error: Error?) {
        postTask {
            listeners.toList().forEach{ it.onTimingFailed(job, error) }
        }
    }

    /**
     * Iterates over a new list built from both queues, so the removals inside the loop do not
     * disturb the iteration. Audio parts are delegated with startNextJob false so that
     * startWaiting runs once, after every matching job is gone.
     */
    fun removeRecitation(recitation: Recitation) {
        // Stop downloading jobs related to this recitation
        (waitingJobs + activeJobs).forEach { item ->
            when (item) {
                is DownloadManager.RecitationJob -> {
                    if (item.recitation == recitation) {
                        val segmentId = segmentIds[item.id]
                        var emptyQueue = false
                        if (segmentId != null) {
                            ContentManager.handlerFor(ContentManager.DownloadKind.Timing)
                            // A running timing task is cancelled and dropped from ContentManager's
                            // task map under the id stored when the job started.
                            ContentManager.getTaskMap()[segmentId]?.let {
                                it.cancel()
                                ContentManager.getTaskMap().remove(segmentId)
                            }
                            emptyQueue = true
                        }
                        // Listeners are told about the removal only if the job had a task id or
                        // was still listed as active or waiting.
                        if (isActive(item) || isWaiting(item)) {
                            emptyQueue = true
                        }
                        segmentIds.remove(item.id)
                        jobInfos.remove(item.id)
                        activeJobs.removeAll(SegmentMatcher(item))
                        waitingJobs.removeAll(ItemMatcher(item))
                        if (emptyQueue) {
                            postTask(RecitationChangeNotifier(item))
                        }
                    }
                }
                is DownloadManager.AudioPart -> {
                    if (item.recitation == recitation) {
                        removeAudioPart(item, false)
                    }
                }
            }
        }
        // Only audio-part removal also clears downloadInfos; the timing branch above leaves that
        // map alone.
        activeRecitations.remove(recitation)
        startWaiting()
    }

    /**
     * Works the same way whether the part is active or only waiting. A waiting part has no queue
     * id, so only the list check sets emptyQueue.
     */
    fun removeAudioPart(audioPart: AudioPart, startNextJob: Boolean) {
        val segmentId = segmentIds[audioPart.id]
        var emptyQueue = false
        if (segmentId != null) {
            // Clear and stop the cancelled AudioPart queue
            ContentManager.cancelQueue(segmentId, ContentManager.DownloadKind.AudioSegment)
            emptyQueue = true
        }
        if (isActive(audioPart) || isWaiting(audioPart)) {
            emptyQueue = true
        }
        segmentIds.remove(audioPart.id)
        downloadInfos.remove(audioPart.id)
        jobInfos.remove(audioPart.id)
        activeJobs.removeAll(SegmentMatcher(audioPart))
        waitingJobs.removeAll(ItemMatcher(audioPart))
        if (emptyQueue) {
            // stopIfIdle runs before the cancellation callback is posted, so listeners may get
            // onPlaybackCompleted ahead of onDownloadCancelled.
            stopIfIdle()
            postTask {
                listeners.toList().forEach{ it.onDownloadCancelled(audioPart) }
            }
        }
        if (startNextJob) {
            startWaiting()
        }
    }

    fun clearAll() {
        // This is a view of the old map. Reassigning segmentIdsStore below leaves that map
        // untouched, so the background loop still sees every old queue id.
        val ids = segmentIds.values
        doAsync {
            ids.forEach {
                ContentManager.cancelQueue(it, ContentManager.DownloadKind.AudioSegment)
            }
        }
        segmentIdsStore = mutableMapOf()
        jobInfosStore = mutableMapOf()
        activeJobsStore = mutableListOf()
        waitingJobsStore = mutableListOf()
        activeRecitations.clear()
        // Both job lists are now empty, so stopIfIdle always goes ahead here: it clears
        // downloadInfos, sets running to false and schedules the service stop.
        stopIfIdle()
        postTask {
            listeners.toList().forEach{ it.onReset() }
        }
    }

    /**
     * Only priority 1, meaning neither active nor waiting, does anything; a duplicate enqueue is
     * silently ignored. With one job already active, a second job goes to waitingJobs instead of
     * starting.
     */
    fun enqueue(item: Job, downloadInfo: DownloadProgress?) {
        // Only jobs that are neither active nor waiting are queued
        if (getPriority(item) == 1) {
            if (activeJobs.count() < maxConcurrent) {
                // A job started directly keeps only the supplied download info.
                if (downloadInfo != null) {
                    downloadInfos[item.id] = downloadInfo
                }
                start(item)
            } else {
                when (item) {
                    is DownloadManager.AudioPart -> {
                        waitingJobs.add(item)
                        postTask(SegmentUpdateTask(item))
                        // Start loading segments
                        AudioSegmentLoader.loadSegmentsForRecitation(item.ayahContainer, item.recitation)
                    }
                    is DownloadManager.RecitationJob -> {
                        waitingJobs.add(item)
                        postTask(SegmentResetTask(item))
                    }
                    else -> { Logger.instance().log("Unexpected $item") }
                }
                // Set the download info for the queued job
                if (downloadInfo != null) {
                    downloadInfos[item.id] = downloadInfo
                } else if (item is AudioPart) {
                    // A failure while sizing the download is swallowed, leaving the part queued
                    // with no downloadInfos entry.
                    val info = try {
                        ContentManager.getRecitationSize(item.recitation, item.ayahContainer,
                            checkPermanent = false, checkValidity = false)
                    } catch (t: Throwable) {
                        null
                    }
                    if (info != null) {
                        downloadInfos[item.id] = info
                    }
                }
            }
        }
    }

    //* Methods *//

    fun postTask(action: () -> Unit) {
        // doAsync hops to a background executor and uiThread back to the main thread, so the
        // action always runs later, after the caller has returned.
        doAsync {
            uiThread { action() }
        }
    }

    fun hasJobs() : Boolean {
        return waitingJobs.isNotEmpty() || activeJobs.isNotEmpty() ;
    }

    fun isActive(job: Job) : Boolean {
        // Copies the list before scanning and compares by id, not by object identity.
        return activeJobs.toList().any { actJob ->
            actJob.id == job.id
        }
    }

    fun isWaiting(job: Job) : Boolean {
        return waitingJobs.toList().any { waitJob ->
            waitJob.id == job.id
        }
    }

    fun hasActiveRecitation(recitation: Recitation): Boolean {
        // Counts only audio parts, so a timing job for the same recitation does not make this
        // true.
        return activeJobs.any { job ->
            job is AudioPart && job.recitation == recitation
        }
    }

    fun hasWaitingRecitation(recitation: Recitation): Boolean {
        return waitingJobs.any { job ->
            job is AudioPart && job.recitation == recitation
        }
    }

    /**
     * A job enters activeJobs only after its ContentManager queue or task exists. If that fails,
     * the job is dropped from both lists, and startWaiting simply moves on to the next one.
     */
    fun start(job: Job) {
        when (job) {
            is DownloadManager.AudioPart -> {
                Logger.track(Pair(DownloadManager.JobType.AudioPart, job))
                postTask(ThemeChangeNotifier(job))
                service?.apply {
                    // Show the download notification and keep the service in the foreground
                    val notifier = progressNotifier
                    val context = applicationContext
                    val intent = Intent(context, AppBarActivity::class.java)
                    intent.putExtra("viewType", AppBarActivity.ViewType.RecitationList as Parcelable)
                    // Request codes 1 and 105 keep the content and stop PendingIntents separate,
                    // so FLAG_UPDATE_CURRENT on the second does not overwrite the extras of the
                    // first.
                    val contentIntent = PendingIntent.getActivity(context, 1, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    // Channels exist only from API 26. Creating a channel with an existing id
                    // again does not reset the user's settings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val channel = NotificationChannel(notifier.channelId, "Download Manager",
                            NotificationManager.IMPORTANCE_LOW)
                        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                        channel.setShowBadge(false)
                        notifier.notificationManager.createNotificationChannel(channel)
                    }
                    // The builder is made once and reused by every later audio job while the
                    // notifier keeps it.
                    if (notifier.builder == null) {
                        notifier.builder = NotificationCompat.Builder(context, notifier.channelId)
                        intent.putExtra("requestCode", 105)
                        val stopIntent = PendingIntent.getActivity(context, 105, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                        notifier.builder!!.apply {
                            setSmallIcon(android.R.drawable.stat_sys_download)
                            setColor(notifier.backgroundColor)
                            setOngoing(true)
                            setContentIntent(contentIntent)
                            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            setGroup("DownloadManager")
                            setOnlyAlertOnce(true)
                            addAction(R.drawable.ic_stop,
                                context.getString(R.string.DownloadManager_Stop), stopIntent)
                            setContentText(context.getString(R.string.RecitationList_Downloading) + " \u2026")
                            // Starts as an indeterminate bar out of 100 until progress arrives.
                            setProgress(100, 0, true)
                            setShowWhen(false)
                            setWhen(0L)
                            setSilent(true)
                        }
                    }
                    // Runs after the builder setup, so on API 23 it overrides the notifier's
                    // background color.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                        notifier.builder?.setColor(App.appContext.getColor(android.R.color.transparent))
                    }
                    try {
                        // A failed startForeground is ignored and the download still goes ahead.
                        startForeground(notifier.notificationId, notifier.builder!!.build())
                    } catch (ex: Exception) {
                    }
                    // Acquired only if not already held, so repeated starts do not stack
                    // acquisitions.
                    if (!wifiLock.isHeld) {
                        wifiLock.acquire()
                    }
                }
                val segments = mutableListOf<AudioSegment>()
                try {
                    val jobSegments = AudioSegmentLoader.loadSegmentsForRecitation(job.ayahContainer, job.recitation)
                    // Keep only segments that have a size
                    jobSegments.forEach {
                        // Segments of size zero or less are left out: sizes 1200, 0 and 800 pass
                        // only two segments to the queue.
                        if (it.sizeBytes > 0) {
                            segments.add(it)
                        }
                    }
                    service?.publishProgress(downloadInfos, false)
                } catch (ex: Exception) {
                    notifyAudioError(job, Error(ex.message))
                    return
                }

                val progressListener = ProgressUpdateHandler(this, job)
                val completeListener = ClearDownloadOnEnd(this, job)
                var segmentId: Int? = null
                try {
                    // A null queue id makes the !! throw, so the catch reports an error with a
                    // message and returns.
                    segmentId = ContentManager.createAudioQueue(segments, true, true, false, 1,
                        progressCallback=ContentManager.ProgressCallback(handler, progressListener),
                        completionCallback =ContentManager.ResultCallback(handler, completeListener))!!
                } catch (ex: Exception) {
                    notifyAudioError(job, Error(ex.message))
                    return
                }
                if (segmentId == null) {
                    notifyAudioError(job, null)
                } else {
                    // Recording the queue id lets removeAudioPart and clearAll cancel this queue
                    // later.
                    segmentIds[job.id] = segmentId
                    activeJobs.add(job)
                }
            }
            is DownloadManager.RecitationJob -> {
                //* Loading timing data *//
                Logger.track(Pair(DownloadManager.JobType.RecitationTiming, job))
                postTask(ThemeSettingNotifier(job))
                val progressListener = ProgressListener(this, job)
                val completionListener = ClearFailedDownload(this, job)
                var taskId: Int? = null
                try {
                    taskId = ContentManager.downloadTiming(job.recitation, true,
                        progressCallback =ContentManager.ProgressCallback(handler, progressListener),
                        completionCallback=ContentManager.CompletionCallback(handler, completionListener))!!
                } catch (ex: Exception) {
                    notifyRecitationError(job, Error(ex.message))
                }
                if (taskId == null) {
                    notifyRecitationError(job, null)
                } else {
                    // Timing task ids share segmentIds with audio queue ids, and removeRecitation
                    // looks them up in ContentManager's task map.
                    segmentIds[job.id] = taskId
                    activeJobs.add(job)
                }
            }
            else -> { Logger.instance().log("Unexpected $job") }
        }
    }

    /**
     * Jobs start in arrival order. With waiting jobs [A, B] and none active, A starts, and the
     * loop stops once A is active. If A fails to start, it never enters activeJobs, so B is tried
     * next.
     */
    fun startWaiting() {
        while(waitingJobs.isNotEmpty() && activeJobs.count() < maxConcurrent) {
            val next = waitingJobs.removeFirstOrNull() ?: continue
            start(next)
        }
    }

    /**
     * Only the value 1 is acted on, by enqueue.
     */
    fun getPriority(job: Job) : Int {
        // Give active jobs highest
        if (isActive(job)) {
            return 3
        }
        // Give waiting jobs the next priority
        if (isWaiting(job)) {
            return 2
        }
        // Give other jobs lowest priority
        return 1
    }

    /**
     * jobInfos and segmentIds are left as they are; only activeRecitations and downloadInfos are
     * cleared.
     */
    fun stopIfIdle() {
        if (waitingJobs.isEmpty() && activeJobs.isEmpty()) {
            postTask {
                listeners.toList().forEach {
                    it.onPlaybackCompleted()
                }
            }
            running = false
            activeRecitations.clear()
            downloadInfos.clear()
            // The stop is rechecked 500 ms later on the main looper, so a job enqueued in that gap
            // keeps the service alive.
            Handler(Looper.getMainLooper()).postDelayed({ if (!hasJobs()) service?.stopSelf() }, 500L)
        }
    }
}
