package download

/**
 * Hands a finished task to a task listener on the listener's handler. kind 0: the queue ended with
 * it; kind 1: the task itself completed.
 */
class TaskNotifier(
    private val listener: DownloadTask.TaskListener,
    private val task: DownloadTask,
    private val kind: Int
) : Runnable {
    override fun run() {
        listener.callback(task)
    }
}
