/*
 * A predicate over download jobs that matches any job with the same id as the captured job.
 */
package net.cyteria.quran.store

class ItemMatcher(private val job: DownloadManager.Job) : (DownloadManager.Job) -> Boolean {
    override fun invoke(item: DownloadManager.Job) = item.id == job.id
}
