package download

/**
 * The states of a DownloadTask, in the order its Java callers number them (Active 2, Suspended 3).
 */
enum class DownloadStatus { Ready, Active, Suspended, Canceled, Completed, Failed }
