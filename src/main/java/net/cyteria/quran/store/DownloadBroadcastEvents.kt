package net.cyteria.quran.store

/**
 * Local broadcast actions of the download manager.
 */
object DownloadBroadcastEvents {
    const val progress = "net.cyteria.quran.download.progress"
}
