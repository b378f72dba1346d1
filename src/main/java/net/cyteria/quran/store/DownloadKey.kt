/*
 * Six plain key constants that carry nothing beyond name and ordinal.
 */
package net.cyteria.quran.store

enum class DownloadKey {
    DownloadType,
    CompletionHandler,
    ProgressHandler,
    RelatedObject,
    FinishedWithSuccess,
    SavePermanently
}
