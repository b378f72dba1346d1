/*
 * Four plain listener kinds that carry nothing beyond name and ordinal.
 */
package net.cyteria.quran.store

enum class DownloadListenerKind {
    CompletionHandler,
    ProgressHandler,
    DownloadedBytes,
    SavePermanently
}
