package download

/**
 * The states of a DownloadQueue, in the order its Java callers number them (Running 2,
 * Suspended 3, Canceled 4).
 */
enum class QueueState { Ready, Running, Suspended, Canceled, Finished, Error }
