/*
 * Wraps a no-argument callback as a function of DownloadManager that ignores its argument.
 */
package net.cyteria.quran.store

class CallbackInvoker(private val callback: () -> Unit) : (DownloadManager) -> Unit {
    override fun invoke(item: DownloadManager) {
        callback()
    }
}
