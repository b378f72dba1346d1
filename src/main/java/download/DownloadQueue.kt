/*
 * Runs a fixed list of DownloadTasks in list order, keeping at most maxConcurrent of them in
 * activeTasks at once. resume() fills the free slots and starts the active tasks. When a task
 * finishes, the TaskListener that init installs on it leads to onTaskDone. That handler frees the
 * slot, can divert tasks to pendingTasks through the filter, starts replacement tasks, and
 * finishes the queue when nothing is left active or, with stopOnError, on an error. Task progress
 * is summed into a DownloadProgress for the progress callback, and the user callbacks are posted
 * to the handlers given with them.
 */
package download

import android.os.Handler
import android.os.Looper
import app.logging.Logger
import java.util.concurrent.CountDownLatch

class DownloadQueue(
    val queueId: Int,
    val tasks: List<DownloadTask>,
    val stopOnError: Boolean,
    private var maxConcurrent: Int
) {

    class QueueCallback(val handler: Handler, val callback: (DownloadQueue) -> Unit)

    class ProgressCallback(val handler: Handler, val callback: (DownloadQueue) -> Unit)

    class FilterCallback(val handler: Handler, val callback: (DownloadTask) -> Boolean)

    private var queueCallback: QueueCallback? = null
        get() = synchronized(lock) { field }

    private var progressCallback: ProgressCallback? = null
        get() = synchronized(lock) { field }

    /**
     * This field has no locking getter, so onTaskDone reads it inside synchronized(lock).
     */
    private var filterCallback: FilterCallback? = null

    private var taskListener: DownloadTask.TaskListener? = null
        get() = synchronized(lock) { field }

    /**
     * Index into tasks of the last task handed out by nextTask; -1 means none has been handed out
     * yet.
     */
    var lastIndex = -1
    var activeTasks: MutableList<DownloadTask> = mutableListOf()
        get() = synchronized(lock) { field }

    var pendingTasks: MutableList<DownloadTask> = mutableListOf()
        get() = synchronized(lock) { field }

    var extras: MutableMap<Any?, Any?> = mutableMapOf<Any?, Any?>()
        get() = synchronized(lock) { field }

    var state = QueueState.Ready
        get() = synchronized(lock) { field }

    val lock = Object()

    /**
     * A no-argument Handler binds to the looper of the thread that builds the queue, and every
     * task posts its completion here.
     */
    private val handler = Handler()

    /**
     * Completion events for tasks that are no longer in activeTasks are ignored, so a task cannot
     * free a slot twice.
     */
    private val onTaskDone : (task: DownloadTask) -> Unit = { task ->
        if (activeTasks.contains(task)) {
            activeTasks.remove(task)
            task.error?.let { lastError = it }

            // An error ends the queue early only when stopOnError is set; otherwise it is only
            // recorded in lastError and other tasks still start.
            val foundError = if (stopOnError) synchronized(lock) { lastError } else null

            if (foundError != null)
                finishQueue(this, task)
            else {
                // Free slots: with maxConcurrent 3 and one task still active after the removal, i
                // is 2, so up to two tasks start; tasks diverted by the filter do not lower i.
                var i = synchronized(lock) { maxConcurrent } - activeTasks.size
                while (i > 0) {
                    val nextTask = nextTask() ?: break
                    val filter = synchronized(lock) { filterCallback }
                    if (filter != null) {
                        var accept = false
                        // The filter runs inline when it shares the queue callback's handler or
                        // this thread already runs the filter's looper; otherwise it is posted and
                        // this thread waits for the answer.
                        if (synchronized(lock) { queueCallback }?.handler == filter.handler ||
                            filter.handler.looper == Looper.myLooper())
                            accept = filter.callback(nextTask)
                        else {
                            val filtered = CountDownLatch(1)
                            filter.handler.post { accept = filter.callback(nextTask); filtered.countDown() }
                            // Waits until the posted closure has set accept, so the check below
                            // sees the filter's real answer.
                            filtered.await()
                        }

                        // Accepted tasks are skipped and don't take a download slot
                        if (accept) {
                            pendingTasks.add(nextTask)
                            continue
                        }
                    }

                    activeTasks.add(nextTask)
                    i--
                    if (state == QueueState.Running)
                        nextTask.resume()
                }

                // The queue finishes when no task is left active, either because none remained or
                // because the filter diverted all of them; otherwise the task listener hears of
                // this one task.
                if (activeTasks.isEmpty())
                    finishQueue(this, task)
                else
                    taskListener?.let { it.handler.post { it.callback(task) } }
            }
        }
    }

    private val onTaskProgress : (DownloadTask) -> Unit = { task ->
        if (activeTasks.contains(task)) {
            // The sum is rebuilt from every task on each event, with totalSize as the total.
            val queueProgress = DownloadProgress(totalSize)

            tasks.forEach {task ->
                var totalBytes = task.expectedSize
                // Pending and Completed tasks count their full expectedSize and other tasks their
                // live bytes; with A Completed at 100 and B at 50 of 200, downloaded is 150. A
                // null expectedSize falls back to live bytes.
                if (!pendingTasks.contains(task) && task.status != DownloadStatus.Completed)
                    totalBytes = null

                if (totalBytes != null)
                    queueProgress.downloaded += totalBytes
                else
                    queueProgress.downloaded += task.progress.downloaded
            }

            updateProgress(queueProgress)

            synchronized(lock) {progressCallback}?.let { it.handler.post {it.callback(this) } }
        }
    }

    /**
     * Sum of the tasks' expectedSize values, with null counted as 0, set once in init.
     */
    var totalSize: Long = 0
    var progress: DownloadProgress
    var lastError: Throwable? = null

    init {
        tasks.forEach { totalSize += it.expectedSize ?: 0}
        progress = DownloadProgress(totalSize)

        tasks.forEach {
            // Replaces any task listener set earlier on each task, so completions reach onTaskDone
            // on this queue's handler.
            it.queue = DownloadTask.TaskListener(handler, onTaskDone)
        }
    }

    fun setQueueCallback(queue: Handler, closure: (DownloadQueue) -> Unit) : DownloadQueue {
        queueCallback = QueueCallback(queue, closure)

        return this
    }

    /**
     * Tasks report progress to the queue only after this installs onTaskProgress on each of them.
     */
    fun setProgressCallback(queue: Handler, closure: (DownloadQueue) -> Unit) : DownloadQueue {
        progressCallback = ProgressCallback(queue, closure)

        tasks.forEach {
            it.progressListener = DownloadTask.ProgressListener(handler, onTaskProgress)
        }

        return this
    }

    fun setTaskListener(queue: Handler, closure: (DownloadTask) -> Unit) : DownloadQueue {
        taskListener = DownloadTask.TaskListener(queue, closure)

        return this
    }

    fun setFilterCallback(queue: Handler, closure: (DownloadTask) -> Boolean) : DownloadQueue {
        filterCallback = FilterCallback(queue, closure)

        return this
    }

    /**
     * Each task gets its own TaskValidator that wraps the same closure and handler.
     */
    fun setValidator(queue: Handler, closure: (DownloadTask) -> ValidationResult) : DownloadQueue {
        tasks.forEach {
            it.validator = DownloadTask.TaskValidator(queue, closure)
        }

        return this
    }

    /**
     * Equality and hashCode depend only on queueId.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is DownloadQueue) return false

        return queueId == other.queueId
    }

    override fun hashCode(): Int {
        return queueId
    }

    /**
     * Moves lastIndex forward under the lock, so two callers never get the same task; past the end
     * it returns null and lastIndex stays put.
     */
    private fun nextTask(): DownloadTask? {
        synchronized(lock) {
            val nextIndex = lastIndex + 1
            return if (nextIndex in tasks.indices) {
                lastIndex = nextIndex
                tasks[nextIndex]
            } else null
        }
    }

    fun updateProgress(progress: DownloadProgress) {
        // A mismatch in totals is logged, but the new progress replaces the old one anyway.
        if (this.progress.total != progress.total) {
            Logger.error("${this.progress.total} ${progress.total}")
        }

        this.progress = progress
    }

    private fun finishQueue(queue: DownloadQueue, activeTask: DownloadTask) {
        state = QueueState.Finished

        taskListener?.let { it.handler.post(TaskNotifier(it, activeTask, 0)) }

        // The final state is Error if any task is neither in pendingTasks nor Completed, and
        // Finished otherwise.
        queue.tasks.forEach {
            if (!pendingTasks.contains(it) && it.status != DownloadStatus.Completed) {
                state = QueueState.Error
                return@forEach
            }
        }

        synchronized(lock) { queueCallback }?.let { it.handler.post { it.callback(queue) } }
    }

    fun resume() {
        // Running, Finished and Error queues ignore resume.
        if (state in arrayOf(QueueState.Ready, QueueState.Suspended, QueueState.Canceled)) {
            Logger.log(3, null, "Resumed")

            state = QueueState.Running

            // Fills free slots without consulting the filter, unlike onTaskDone.
            val activeCount = synchronized(lock) { maxConcurrent } - activeTasks.size
            for (i in activeCount downTo 1) {
                val nextTask = nextTask() ?: break

                activeTasks.add(nextTask)
            }

            synchronized(lock) {
                // Resumes every active task, including ones from earlier runs; DownloadTask.resume
                // does nothing for tasks already Active, Completed or Failed.
                activeTasks.forEach { it.resume() }
            }
        }
    }
}
