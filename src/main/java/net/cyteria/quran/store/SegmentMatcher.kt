/*
 * Predicate that matches any Job whose id equals the target's id.
 */
package net.cyteria.quran.store

import net.cyteria.quran.store.DownloadManager.Job

class SegmentMatcher (private val target: Job) : (Job) -> Boolean {
    override fun invoke(it: Job): Boolean {
        return it.id == target.id
    }
}
