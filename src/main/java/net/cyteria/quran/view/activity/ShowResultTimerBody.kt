/*
 * Async body used by ShowResultTimerTask; it switches to the UI thread and runs ShowResultAction
 * for the activity.
 */
package net.cyteria.quran.view.activity

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class ShowResultTimerBody(private val activity: MainActivity) : (AnkoAsyncContext<ShowResultTimerTask>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<ShowResultTimerTask>) {
        it.uiThread(ShowResultAction(activity))
    }
}
