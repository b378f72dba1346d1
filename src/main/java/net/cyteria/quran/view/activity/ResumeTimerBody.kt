/*
 * Async body used by ResumeTimerTask; it switches to the UI thread and runs ResumeAction for the
 * activity.
 */
package net.cyteria.quran.view.activity

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class ResumeTimerBody(private val activity: MainActivity) : (AnkoAsyncContext<ResumeTimerTask>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<ResumeTimerTask>) {
        it.uiThread(ResumeAction(activity))
    }
}
